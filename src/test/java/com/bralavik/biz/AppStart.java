package com.bralavik.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the launcher under Robolectric
 * against the backend stand-in (-Dbackend.url, else one of its own), follows the screens it opens
 * until one settles, prints that screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.start(Activity_Init.class, new Intent());
        while (true) {
            // Each screen gets 5 s to start the next one; a screen that starts nothing in that
            // time has settled.
            long end = System.currentTimeMillis() + 5000;
            // peek leaves the intent in place for follow to take.
            while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (shadowOf(screen).peekNextStartedActivity() == null) break;
            System.out.println("-> " + shadowOf(screen).peekNextStartedActivity().getComponent().getShortClassName());
            screen = AppDriver.follow(screen);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(AppDriver.texts(screen));
        AppDriver.screenshot(screen, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }
}
