/*
 * Robolectric tests drive the app's start flow, Login, logout, the main tabs and the rights checks
 * through AppDriver, whose server answers requests, issues verification codes and takes canned
 * replies keyed by path in its next map. Each test signs in or out through AppDriver, starts a
 * screen, acts on its views and checks the started intents, toasts and UserData. UserData,
 * APPUtils' exit and toast time stamps and the canned replies are static and shared between tests.
 * For that reason tearDown clears them, and tests call exitWindowClosed before any Back or denial
 * whose first-press behaviour they check. The opens helper consumes each intent it matches, so
 * several screen checks can run in sequence on one activity.
 */
package com.bralavik.biz;

import static com.bralavik.biz.AppDriver.CLERK;
import static com.bralavik.biz.AppDriver.MASTER;
import static com.bralavik.biz.AppDriver.toast;
import static com.bralavik.biz.AppDriver.type;
import static com.bralavik.biz.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.lang.reflect.Field;
import java.time.Duration;

import koc.common.utils.ReturnValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Start, Welcome, Login (code and sign-in), no network, log out, the main tabs; and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {
    /**
     * tab() joins every one of these texts found on screen, so a tab check passes only when
     * exactly one of them is shown.
     */
    private static final String HOME = "最新订单", ORDERS = "每日订单", MEMBERS = "会员车型", STORE = "退出登录";

    @Before
    public void setUp() {
        // Runs before every test, which then reaches the backend only through AppDriver.server and
        // its helpers.
        AppDriver.backend();
    }

    /** Leaves no time stamp in APPUtils' 2 s windows and no canned answer for other tests. */
    @After
    public void tearDown() throws Exception {
        // The time stamps are static, so without this a Back pressed early in the next test could
        // count as a second press.
        exitWindowClosed();
        // Drops any canned reply a test queued but never used up, so it cannot answer a request in
        // a later test.
        AppDriver.server.next.clear();
    }

    // ---------------------------------------------------------------- screens

    /** First run of this version: /open, /user/info and the update check (Type 0), then Welcome. */
    @Test
    public void startOpensWelcomeOnFirstRun() {
        AppDriver.signIn(CLERK);
        // RealName is asserted after this reset, so the test expects start itself to fill it
        // again.
        UserData.Reload.ResetUserData();
        // No lastversion preference is written here, unlike the next test; that is what makes this
        // start a first run.
        Activity init = AppDriver.start(Activity_Init.class, new Intent());
        opens(init, Activity_Welcome.class);
        assertEquals("李娜", UserData.RealName);
        assertTrue(init.isFinishing());
    }

    /** This version ran before: Login without a session, Main with one. */
    @Test
    public void startOpensLoginWithoutSessionElseMain() {
        // commit() writes synchronously, so Init sees the value when it starts below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastversion", 1).commit();
        AppDriver.signOut();
        // opens consumes the intent it matched, so the second start below is judged only on what
        // it starts itself.
        opens(AppDriver.start(Activity_Init.class, new Intent()), Activity_Login.class);
        assertFalse(UserData.Login);
        AppDriver.signIn(MASTER);
        opens(AppDriver.start(Activity_Init.class, new Intent()), Activity_Main_.class);
    }

    /** Update Type 1 is optional: the dialog shows the version and Cancel goes on to the next screen. */
    @Test
    public void updateType1CanBeSkipped() throws Exception {
        Activity init = startWithUpdate(1);
        Dialog d = updateDialog();
        String shown = AppDriver.texts(d.getWindow().getDecorView());
        // The version and description come from the canned reply built in startWithUpdate.
        assertTrue(shown, shown.contains("有新的版本可以更新(2.0)") && shown.contains("新功能"));
        d.findViewById(R.id.txtCancel).performClick();
        assertFalse(d.isShowing());
        // This test sets no lastversion, so once the dialog is gone Init goes on to Welcome.
        opens(init, Activity_Welcome.class);
    }

    /** Update Type 2 is forced: no Cancel, Update opens the URL, Back twice exits. */
    @Test
    public void updateType2IsForced() throws Exception {
        Activity init = startWithUpdate(2);
        Dialog d = updateDialog();
        assertEquals(View.GONE, d.findViewById(R.id.txtCancel).getVisibility());
        d.findViewById(R.id.txtUpdate).performClick();
        // The URL is the one queued in startWithUpdate; it is read from the data of the intent the
        // Update button started.
        assertEquals(Uri.parse("http://dl.example/app.apk"), shadowOf(init).getNextStartedActivity().getData());
        // Resets the time stamps so the first Back below counts as a first press.
        exitWindowClosed();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(toast().startsWith("再按一次退出"));
        assertFalse(init.isFinishing());
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(init.isFinishing());
        // The Update intent was already consumed at the assertion above, so null here shows that
        // exiting started nothing else.
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    @Test
    public void welcomeButtonOpensMain() {
        Activity welcome = AppDriver.start(Activity_Welcome.class, new Intent());
        welcome.findViewById(R.id.txtToMain).performClick();
        assertTrue(opens(welcome, Activity_Main_.class).getBooleanExtra("Help", false));
        assertTrue(welcome.isFinishing());
    }

    /** SMS first, then voice: each send starts a 60 s countdown that ends on the other way's label. */
    @Test
    public void sendCodeAlternatesSmsAndVoiceWithCountdown() {
        // The login helper starts Login and fills merchant 1001 and the clerk's phone.
        Activity login = login("1001", CLERK);
        TextView send = login.findViewById(R.id.txtSendPassword);
        // Labels expected when each countdown ends: the first send is by SMS and ends on the voice
        // label, the second is by voice and ends on the SMS label.
        String[] next = {"获取语音验证", "获取短信验证"};
        for (String label : next) {
            // The code is read before the click, so a changed code afterwards proves the send
            // reached the server.
            String before = AppDriver.server.verificationCode(CLERK);
            send.performClick();
            waitUntil(() -> "60".contentEquals(send.getText()));
            assertFalse(send.isEnabled());
            assertFalse(AppDriver.server.verificationCode(CLERK).equals(before));
            // idleFor advances the main looper's clock and runs the ticks due in that time; 60 −
            // 58 leaves "2".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
            assertEquals("2", send.getText().toString());
            // One more second (59 in all) shows the other way's label where a count would read 1,
            // and the button is enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(label, send.getText().toString());
            assertTrue(send.isEnabled());
        }
    }

    @Test
    public void loginWithCodeOpensMain() {
        // Signs out first, so UserData.Login can only be set true by this login.
        AppDriver.signOut();
        Activity login = login("1001", MASTER);
        login.findViewById(R.id.txtSendPassword).performClick();
        // Waits for the send to succeed so the server holds a code before it is read.
        waitUntil(() -> "发送成功".equals(toast()));
        type(login, R.id.txtPassword, AppDriver.server.verificationCode(MASTER));
        login.findViewById(R.id.txtLogin).performClick();
        opens(login, Activity_Main_.class);
        assertTrue(UserData.Login);
        assertEquals("张伟", UserData.RealName);
        assertTrue(login.isFinishing());
    }

    /** Login's own checks (merchant id, phone, code form) toast before any request; a refused code: the backend's message. */
    @Test
    public void loginRejectsBadIdPhoneAndCode() {
        Activity login = login("", CLERK);
        login.findViewById(R.id.txtSendPassword).performClick();
        assertEquals("请输入正确的商户ID", toast());
        // Reuses the open Login with a 10-digit phone; the merchant id is now valid, so the phone
        // check is the one that fires.
        login("1001", "1380000000", login);
        login.findViewById(R.id.txtSendPassword).performClick();
        assertEquals("请输入正确的手机号", toast());
        login("1001", CLERK, login);
        // "123" fails Login's own code check, which toasts without a request.
        type(login, R.id.txtPassword, "123");
        login.findViewById(R.id.txtLogin).performClick();
        assertEquals("验证失败", toast());
        // A well-formed six-digit code passes the local check and goes to the backend, which
        // refuses it.
        type(login, R.id.txtPassword, "000000");
        login.findViewById(R.id.txtLogin).performClick();
        // Waits for a toast other than the local one, i.e. the backend's reply.
        waitUntil(() -> !"验证失败".equals(toast()));
        // Either message is accepted: no send succeeded in this activity, since both sends above
        // were stopped by local checks.
        assertTrue(toast(), toast().startsWith("验证码错误") || toast().startsWith("请先获取验证码"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** No network at start: Dialog_Network; Back once hints, twice goes home; Retry closes it. */
    @Test
    public void noNetworkShowsDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network Init opens Dialog_Network instead of going on.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity dialog = AppDriver.follow(AppDriver.start(Activity_Init.class, new Intent()));
        assertTrue(dialog instanceof Dialog_Network);
        back(dialog);
        assertEquals("再按一次返回桌面", toast());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        back(dialog);
        // The second Back starts the home screen but leaves the dialog open; only Retry closes it.
        assertTrue(shadowOf(dialog).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.txtRetry).performClick();
        assertTrue(dialog.isFinishing());
    }

    /** Store tab, Dialog_Prompt (request 1000) confirmed: /user/logout, then Login. */
    @Test
    public void logoutFromStoreTab() {
        AppDriver.signIn(MASTER);
        Activity main = AppDriver.start(Activity_Main_.class, new Intent());
        // vFooter_Serve is the footer button of the store tab.
        main.findViewById(R.id.vFooter_Serve).performClick();
        waitUntil(() -> tab(main).equals(STORE));
        main.findViewById(R.id.btnReLogin).performClick();
        IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, ask.requestCode);
        // Robolectric records started activities without launching them, so the prompt is started
        // here from the intent main sent.
        Activity prompt = AppDriver.start(Dialog_Prompt.class, ask.intent);
        prompt.findViewById(R.id.txtEnter).performClick();
        assertTrue(prompt.isFinishing());
        // Hands the prompt's result back to main, as the system would on return; main then logs
        // out and opens Login.
        shadowOf(main).receiveResult(ask.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        opens(main, Activity_Login.class);
        assertFalse(UserData.Login);
        // A successful /user/info after logout does not restore the session, as the next assertion
        // shows.
        assertFalse(InterfaceUtils.User_Info(main).HasError);
        assertFalse("session still open", UserData.Login);
    }

    /** Footer tabs Home / Orders / Members / Store; Back returns to Home, then twice exits. */
    @Test
    public void tabsAndBack() throws Exception {
        AppDriver.signIn(MASTER);
        Activity main = AppDriver.start(Activity_Main_.class, new Intent());
        waitUntil(() -> tab(main).equals(HOME));
        // footer[i] must open pages[i]; the two arrays are read by the same index.
        int[] footer = {R.id.vFooter_Order, R.id.vFooter_User, R.id.vFooter_Serve};
        String[] pages = {ORDERS, MEMBERS, STORE};
        for (int i = 0; i < footer.length; i++) {
            // Copied to a final local so the lambda can use it.
            final String page = pages[i];
            main.findViewById(footer[i]).performClick();
            waitUntil(() -> tab(main).equals(page));
        }
        // Resets the time stamps before the Back presses below.
        exitWindowClosed();
        back(main);
        waitUntil(() -> tab(main).equals(HOME));
        // Back from another tab only returns Home, with no exit hint.
        assertNull(toast());
        back(main);
        assertTrue(toast().startsWith("再按一次退出"));
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    /** RightCode_Check: 1 without login, 2 without the code; the Activity form opens Login or finishes. A master skips the checks. */
    @Test
    public void rightCodeCheck() {
        AppDriver.signOut();
        // The string form returns codes: 1 here, 0 when allowed, 2 when the code is missing.
        assertEquals(1, APPUtils.RightCode_Check("[Order]01"));
        // A bare Activity set up by Robolectric, used only as a context the checks can finish or
        // start from.
        Activity a = screen();
        assertFalse(APPUtils.RightCode_Check(a, "[Order]01"));
        opens(a, Activity_Login.class);
        // Without login the Activity form opens Login and leaves the caller running.
        assertFalse(a.isFinishing());
        AppDriver.signIn(CLERK);
        assertEquals(0, APPUtils.RightCode_Check("[Order]01"));
        assertEquals(2, APPUtils.RightCode_Check("[User]01"));
        Activity b = screen();
        assertTrue(APPUtils.RightCode_Check(b, "[Order]01"));
        assertFalse(b.isFinishing());
        // With login but without the code the caller is finished and nothing else is started.
        assertFalse(APPUtils.RightCode_Check(b, "[User]01"));
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
        AppDriver.signIn(MASTER);
        assertEquals(0, APPUtils.RightCode_Check("[User]01"));
        // For a master even 99, which none of the tests' type constants use, is allowed.
        assertTrue(APPUtils.hasPermissionsShowToask(b, 99));
    }

    /**
     * Rights come from /user/info's RightCodeList (each sign-in replaces them); a denial
     * toasts once in a 2 s window of its own, so the next Back only hints.
     */
    @Test
    public void permissionsAndTheirToastWindow() throws Exception {
        AppDriver.signIn("13800000004"); // [Store]02, [User]01
        Activity a = screen();
        assertTrue(APPUtils.hasPermissionsShowToask(a, APPUtils.USER01_TYPE));
        assertTrue(APPUtils.hasPermissionsShowToask(a, APPUtils.STORE02_TYPE));
        // Signing in again replaces the first account's list, so [User]01 and [Store]02 are denied
        // from here on.
        AppDriver.signIn(CLERK); // [Order]01, [Store]01
        // Resets the toast time stamp so the first denial below shows its toast.
        exitWindowClosed();
        assertTrue(APPUtils.hasPermissionsShowToask(a, APPUtils.ORDER01_TYPE));
        assertTrue(APPUtils.hasPermissionsShowToask(a, APPUtils.STORE01_TYPE));
        // Granted checks raise no toast.
        assertNull(toast());
        assertFalse(APPUtils.hasPermissionsShowToask(a, APPUtils.USER01_TYPE));
        assertEquals("您无此权限", toast());
        assertFalse(APPUtils.hasPermissionsShowToask(a, APPUtils.STORE02_TYPE));
        assertFalse(APPUtils.hasPermissionsShowToask(a, APPUtils.STORE03_TYPE));
        // The denials used only the toast window, so this Back is still a first press: it hints
        // and does not finish.
        APPUtils.APPExit(a);
        assertTrue(toast().startsWith("再按一次退出"));
        assertFalse(a.isFinishing());
    }

    /** checkJSONObject: no reply, flag 0, other flag; User_Info: a reply without data is an error and changes nothing, one without a rights list is read. */
    @Test
    public void checkJSONObjectAndUserInfoWithoutData() throws Exception {
        // A null reply stands for no answer at all.
        ReturnValue none = InterfaceUtils.checkJSONObject(null);
        assertTrue(none.HasError);
        assertEquals(-9999, none.ErrorInt);
        assertEquals("当前网络状况不好，请稍后重试", none.Message);
        // A string flag of '0' counts as success.
        assertFalse(InterfaceUtils.checkJSONObject(new JSONObject("{flag:'0'}")).HasError);
        ReturnValue refused = InterfaceUtils.checkJSONObject(new JSONObject("{flag:2,msg:'请先登录'}"));
        assertTrue(refused.HasError);
        // A numeric flag comes back as the string ErrorCode.
        assertEquals("2", refused.ErrorCode);
        assertEquals("请先登录", refused.Message);

        AppDriver.signIn(CLERK);
        // Answers the next /user/info with flag 0 but no data.
        AppDriver.server.next.put("user/info", new JSONObject("{flag:'0'}"));
        ReturnValue info = InterfaceUtils.User_Info(RuntimeEnvironment.getApplication());
        assertTrue(info.HasError);
        assertEquals("-100", info.ErrorCode);
        // 2 is the Employee_ID set by the clerk's sign-in, kept because the reply without data
        // changed nothing.
        assertEquals(2, UserData.Employee_ID);
        assertTrue(UserData.Login);
        // This reply has data but no RightCodeList and is still read.
        AppDriver.server.next.put("user/info", new JSONObject("{flag:'0',data:{Merchant_ID:1001,Employee_ID:3}}"));
        assertFalse(InterfaceUtils.User_Info(RuntimeEnvironment.getApplication()).HasError);
        assertEquals(3, UserData.Employee_ID);
    }

    /** Logging out drops the rights too: the next account's list names only [Order]01, so no [User]01. */
    @Test
    public void logoutDropsRights() throws Exception {
        AppDriver.signIn("13800000004"); // [Store]02, [User]01
        AppDriver.signOut();
        // Answers the sign-in below, so its rights list holds only [Order]01.
        AppDriver.server.next.put("user/info", new JSONObject("{flag:'0',data:{Merchant_ID:1001,Employee_ID:2,"
                + "RightCodeList:[{RightCode:'[Order]01',HasRight:1}]}}"));
        AppDriver.signIn(CLERK);
        assertTrue(APPUtils.hasPermissionsShowToask(screen(), APPUtils.ORDER01_TYPE));
        assertFalse(APPUtils.hasPermissionsShowToask(screen(), APPUtils.USER01_TYPE));
        // [Store]02 belonged to the account before the logout and is denied too.
        assertFalse(APPUtils.hasPermissionsShowToask(screen(), APPUtils.STORE02_TYPE));
    }

    // ---------------------------------------------------------------- helpers

    /** Waits until the last activity started by this one is of this type; returns its intent. */
    private static Intent opens(Activity from, Class<?> type) {
        // peek does not consume, so waitUntil can poll; intents without a component, such as the
        // home or URL ones, never match.
        waitUntil(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        });
        // Consumes the intent once it matches, so a later opens on the same activity sees only
        // later starts.
        return shadowOf(from).getNextStartedActivity();
    }

    private static Activity startWithUpdate(int type) throws Exception {
        // Type selects the update kind the tests check: 1 can be skipped, 2 is forced.
        AppDriver.server.next.put("update", new JSONObject().put("flag", "0").put("Type", type)
                .put("Version", "2.0").put("Description", "新功能").put("URL", "http://dl.example/app.apk"));
        return AppDriver.start(Activity_Init.class, new Intent());
    }

    private static Dialog updateDialog() {
        // Waits until a dialog exists and is shown, since it appears only after Init gets the
        // update reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Activity login(String merchant, String phone) {
        return login(merchant, phone, AppDriver.start(Activity_Login.class, new Intent()));
    }

    /**
     * Fills the fields of an already open Login, so one activity can be tried with several inputs.
     */
    private static Activity login(String merchant, String phone, Activity login) {
        type(login, R.id.txtMerchantID, merchant);
        type(login, R.id.txtPhone, phone);
        return login;
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The main tab shown, by a text only that tab has. */
    private static String tab(Activity main) {
        String shown = "";
        for (String mark : new String[] {HOME, ORDERS, MEMBERS, STORE})
            if (AppDriver.shows(main, mark)) shown += mark;
        return shown;
    }

    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens APPUtils' 2 s windows (their time stamps are private): the next Back or denial is a first one. */
    private static void exitWindowClosed() throws Exception {
        for (String name : new String[] {"longExitTime", "longToaskTime"}) {
            Field f = APPUtils.class.getDeclaredField(name);
            f.setAccessible(true);
            // The fields are static, hence the null target; 0 puts the last press far outside any
            // 2 s window.
            f.setLong(null, 0);
        }
    }
}
