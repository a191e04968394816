// Replacement for support-v4 r7's android.support.v4.view.ViewCompat: r7 (the only support library
// served) lacks isAttachedToWindow and postOnAnimation, which Iconify 2.2.2 calls. This class sits
// ahead of r7's copy on the classpath, so it holds every member Iconify and r7's own classes call
// (ViewPager: canScrollHorizontally, getOverScrollMode), each delegating to the platform View.
package android.support.v4.view;

import android.view.View;

/**
 * No API-level fallback, unlike the support library's ViewCompat.
 */
public class ViewCompat {
    public static boolean canScrollHorizontally(View v, int direction) {
        return v.canScrollHorizontally(direction);
    }

    public static int getOverScrollMode(View v) {
        return v.getOverScrollMode();
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
