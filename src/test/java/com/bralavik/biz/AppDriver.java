package com.bralavik.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import koc.common.utils.CommonUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the backend stand-in, sign-in through the app's HTTP layer, screens and waits. */
public class AppDriver {
    public static final String MASTER = "13800000001";
    public static final String CLERK = "13800000002";
    static final String BIZ = "http://cgi.example/mobile/biz/";
    static BackendServer server;

    /** Starts the backend once (unless backend.url points at a running one) and returns its URL. */
    public static String backend() {
        // The device: Robolectric's has no IMEI and no ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c2a9e81d04b67");
        // Started at most once per JVM; setting backend.url makes HttpUtils.resolveUrl send the
        // app's requests to it.
        if (server == null && System.getProperty("backend.url") == null) {
            server = BackendServer.start(0);
            System.setProperty("backend.url", server.url());
        }
        return System.getProperty("backend.url");
    }

    /** Asks for a code and signs in as the employee with this phone, as Activity_Login does. */
    public static void signIn(String phone) {
        backend();
        ContentValues params = new ContentValues();
        params.put("merchant_id", 1001);
        params.put("phone", phone);
        InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(), BIZ + "user/reset_password", params);
        // The same params go to both calls, so change_phone also gets merchant_id and phone; the
        // password is the code hashed with MD5 twice.
        params.put("password", CommonUtils.MD5(CommonUtils.MD5(server.verificationCode(phone))));
        InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(), BIZ + "user/change_phone", params);
        // Signed in only if the user info call then succeeds.
        assertTrue(!InterfaceUtils.User_Info(RuntimeEnvironment.getApplication()).HasError);
    }

    public static void signOut() {
        backend();
        InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(), BIZ + "user/logout", null);
        // Local user data is cleared after the server logout.
        UserData.Reload.ResetUserData();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        backend();
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one started last, as the system would. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity removes the intent, so each started activity can be followed only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from.getClass().getSimpleName(), next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background HTTP answers come back to it). */
    public static void waitUntil(BooleanSupplier condition) {
        // 15 s limit; the sleep gives background threads time to answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pass runs tasks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a screen, one per line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Hidden views and everything below them are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The intent of the activity this one started last, which must be of this type. */
    public static Intent assertOpened(Activity from, Class<?> screen) {
        // This consumes the intent as follow does, so only one of them can be used for a given
        // start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
