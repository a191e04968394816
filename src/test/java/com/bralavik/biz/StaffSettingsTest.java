/*
 * Drives the staff and settings screens through their UI under Robolectric. Each test opens a
 * screen through an APPUtils *_To call, taps and types into it, then checks the toasts and the
 * data read back with InterfaceUtils.Common_Query. Every test starts signed in as MASTER. tearDown
 * signs in again and deletes the TEMP employee, so a failed test doesn't leave that employee for
 * the next one. Some tests put a canned reply for a path into server.next to force a failure or
 * missing fields.
 */
package com.bralavik.biz;

import static com.bralavik.biz.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.InterfaceUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import koc.common.module.Module_Checkbox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Staff and settings: employees, my settings, photo upload, store info, services, wallet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")     // every employee row in view
public class StaffSettingsTest {
    /**
     * This phone number is the key for the throwaway employee: addEmployee creates it, employeeId
     * finds it and tearDown removes it.
     */
    static final String TEMP = "13900009901";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the same session even after an earlier
        // test switched to CLERK or signed out.
        signIn(MASTER);
    }

    @After
    public void tearDown() {
        // Signing in again matters because the test may have left the session signed out or as
        // CLERK, and the delete has to run as MASTER. The delete runs only when an id is found,
        // because employeeId returns -1 when there is none.
        signIn(MASTER);
        int id = employeeId(TEMP);
        if (id > 0) query("employee/delete", "employee_id", id);
    }

    @Test
    public void employeeListDeletesAfterConfirmAndOpensAddAndEdit() {
        int id = addEmployee();
        Activity list = open(APPUtils::EmployeeList_To);
        waitUntil(() -> shows(list, "临时工"));
        View row = row(list, "临时工");
        row.findViewById(R.id.Item_Employee_edit).performClick();
        // Edit passes the row's own id; the header button below passes -1, the value
        // EmployeeInfo_To is given for a new employee elsewhere.
        assertEquals(id, assertOpened(list, Activity_EmployeeInfo_.class).getIntExtra("Employee_ID", 0));
        list.findViewById(R.id.txtRight).performClick();
        assertEquals(-1, assertOpened(list, Activity_EmployeeInfo_.class).getIntExtra("Employee_ID", 0));

        row.findViewById(R.id.Item_Employee_delete).performClick();
        // The delete asks for confirmation with request code 911, and only the confirm button goes
        // ahead.
        prompt(list, 911, R.id.txtEnter);
        waitUntil(() -> "删除成功".equals(toast()) && !shows(list, "临时工"));
        // -1 confirms the delete on the server as well as in the list.
        assertEquals(-1, employeeId(TEMP));
    }

    @Test
    public void employeeInfoAddsThenEditsWithRightsAndStores() throws Exception {
        Activity add = open(a -> APPUtils.EmployeeInfo_To(a, -1));
        ViewGroup rights = add.findViewById(R.id.linManagePower), stores = add.findViewById(R.id.linManageStore);
        // The five rights and three stores load asynchronously. Tapping before they arrive would
        // make find return null.
        waitUntil(() -> rights.getChildCount() == 5 && stores.getChildCount() == 3);
        type(add, R.id.etMemberPhone, TEMP);
        type(add, R.id.etMemberName, "新员工");
        type(add, R.id.etMemberPost, "学徒");
        // The IsEngineer value of 1 asserted below is expected to come from this tap.
        add.findViewById(R.id.txtYes).performClick();
        find(rights, "订单(查看)").performClick();
        find(stores, "顺达汽修东区店").performClick();
        add.findViewById(R.id.txtSave).performClick();
        waitUntil(() -> "添加成功".equals(toast()));
        JSONObject e = employee(employeeId(TEMP));
        // "[2]" is the JSONArray text of the saved store list, which holds only the store ticked
        // above.
        assertEquals("新员工 学徒 1 [2]", e.getString("RealName") + " " + e.getString("Position") + " "
                + e.getInt("IsEngineer") + " " + e.getJSONArray("Store_List"));
        // Entry 3 is the right ticked above and is set; entry 0 was left unticked.
        assertEquals(1, e.getJSONArray("RightCodeList").getJSONObject(3).getInt("HasRight"));
        assertEquals(0, e.getJSONArray("RightCodeList").getJSONObject(0).getInt("HasRight"));

        int id = e.getInt("Employee_ID");
        Activity edit = open(a -> APPUtils.EmployeeInfo_To(a, id));
        waitUntil(() -> shows(edit, "学徒"));
        // The phone field is locked when editing, because the phone is what employeeId searches
        // by.
        assertFalse(edit.findViewById(R.id.etMemberPhone).isEnabled());
        View store2 = ((ViewGroup) edit.findViewById(R.id.linManageStore)).getChildAt(1);
        // The second store row, the one saved above, comes back ticked.
        assertTrue(((Module_Checkbox) store2.findViewById(R.id.itemCbselect)).getChecked());
        type(edit, R.id.etMemberName, "老员工");
        edit.findViewById(R.id.txtSave).performClick();
        waitUntil(() -> "保存成功".equals(toast()));
        assertEquals("老员工", employee(id).getString("RealName"));

        edit.findViewById(R.id.relEmployeePhoto).performClick();
        // The photo dialog gets the employee id under "employee_id", the same key UploadPhoto_To
        // is given below.
        assertEquals(id, assertOpened(edit, Dialog_UploadingPhoto.class).getIntExtra("employee_id", 0));
    }

    @Test
    public void mySettingShowsOwnDetailsAndChangesPhoto() {
        signIn(CLERK);
        Activity me = open(APPUtils::MySetting_To);
        waitUntil(() -> shows(me, "前台"));
        assertTrue(shows(me, "李娜") && shows(me, CLERK));
        me.findViewById(R.id.txtHeader_User).performClick();
        Intent upload = assertOpened(me, Dialog_UploadingPhoto.class);
        // The intent names its id extra under "key", so the lookup takes two steps; the clerk is
        // expected to have id 2.
        assertEquals(2, upload.getIntExtra(upload.getStringExtra("key"), 0));
    }

    @Test
    public void uploadPhotoFromGalleryOrCameraCompressesAndUploads() throws Exception {
        int id = addEmployee();
        // This registers a fake camera so that ACTION_IMAGE_CAPTURE resolves in Robolectric's
        // package manager and the camera button has something to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The loop runs the same upload once from the gallery and once from the camera.
        for (int button : new int[] {R.id.txtAddPhotoBtn, R.id.txtAddCameraBtn}) {
            String before = employee(id).getString("Photo");
            Activity dialog = open(a -> APPUtils.UploadPhoto_To(a, BIZ + "employee/photo", "employee_id", id));
            dialog.findViewById(button).performClick();
            IntentForResult asked = shadowOf(dialog).getNextStartedActivityForResult();
            Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);     // where the camera writes
            // The camera is given an output path through EXTRA_OUTPUT, and the image must be
            // written there. The gallery gets none, so a temp file is made instead.
            File file = out == null ? File.createTempFile("photo", ".png") : new File(out.getPath());
            // The image is 64 px wide, which is the width checked after upload.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
            // Both paths get the file's URI back as the result data, just as a picker would return
            // it.
            shadowOf(dialog).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            waitUntil(dialog::isFinishing);
            String after = employee(id).getString("Photo");
            assertTrue(after, !after.equals(before) && after.endsWith(".jpg"));      // compressed to JPEG
            assertEquals(64, ImageIO.read(new URL(after)).getWidth());               // of the picked image
        }
    }

    @Test
    public void storeInfoShowsCurrentStore() {
        Activity store = open(APPUtils::StoreInfo_To);
        waitUntil(() -> shows(store, "广州市天河区中山大道88号"));
        assertTrue(shows(store, "顺达汽修中心店") && shows(store, "020-88886661"));
    }

    @Test
    public void serviceSetFiltersByTypeAndOpensAddOrEdit() {
        Activity set = open(APPUtils::ServiceSet_To);
        waitUntil(() -> shows(set, "小保养套餐"));
        ViewGroup types = set.findViewById(R.id.linServiceType);
        types.getChildAt(2).performClick();     // 洗车
        // Picking a type hides the services of the other types.
        assertTrue(shows(set, "精致洗车") && !shows(set, "小保养套餐"));
        set.findViewById(R.id.ItemServiceSet).performClick();
        Intent edit = assertOpened(set, Activity_ServiceAdd_.class);
        // findViewById returns the first matching item in the tree; that service is expected to
        // have id 3 and grade 2.
        assertEquals(3, edit.getIntExtra("service_id", 0));
        assertEquals(2, edit.getIntExtra("service_grade", 0));
        set.findViewById(R.id.txtHeader_Add).performClick();
        // Without service_id the add screen opens empty, ready for a new service.
        assertFalse(assertOpened(set, Activity_ServiceAdd_.class).hasExtra("service_id"));
    }

    @Test
    public void serviceAddSavesAndTheListShowsIt() {
        Activity add = open(APPUtils::ServiceAdd_To);
        type(add, R.id.etEmployeeName, "镀晶护理");
        type(add, R.id.etEmployeeFix, "399");
        find(add.findViewById(R.id.gvServiceType), "美容").performClick();
        add.findViewById(R.id.btnEnter).performClick();
        waitUntil(() -> "编辑成功".equals(toast()));
        // A successful save also closes the add screen.
        assertTrue(add.isFinishing());
        Activity set = open(APPUtils::ServiceSet_To);
        waitUntil(() -> shows(set, "小保养套餐"));
        ((ViewGroup) set.findViewById(R.id.linServiceType)).getChildAt(3).performClick();  // 美容
        // The price is shown with the yen sign in front.
        assertTrue(shows(set, "镀晶护理") && shows(set, "￥399"));
    }

    @Test
    public void walletListsTheFirstPageOfTrades() {
        Activity wallet = open(APPUtils::Wallet_To);
        waitUntil(() -> shows(wallet, "结算"));
        ListView list = wallet.findViewById(R.id.lvWallet);
        // The first page holds ten trades.
        assertEquals(10, list.getAdapter().getCount());
        // The expected date is yesterday's, taken from the test machine's clock.
        assertTrue(shows(wallet, java.time.LocalDate.now().minusDays(1).toString()));
    }

    @Test
    public void employeeListLoadsTheNextPageAtTheEnd() {
        // Seven extra employees push the list past one page of ten.
        for (int i = 0; i < 7; i++) query("employee/edit", "phone", "1390000980" + i, "realname", "员工" + i, "store_list", "1");
        try {
            Activity list = open(APPUtils::EmployeeList_To);
            ListView lv = list.findViewById(R.id.lvEmployeeList);
            // Ten rows plus the loading footer make 11.
            waitUntil(() -> lv.getCount() == 11);       // the first ten and the footer
            lv.setSelection(lv.getCount() - 1);
            // The looper has to idle so the new selection is laid out before the scroll event.
            shadowOf(Looper.getMainLooper()).idle();
            ((AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener"))
                    .onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The next page adds a row, and position 10, the first after page one, holds the
            // expected name.
            waitUntil(() -> lv.getCount() == 12);
            assertEquals("张伟", ((JSONObject) lv.getItemAtPosition(10)).optString("RealName"));
        } finally {
            // The extra employees are removed even when an assertion fails.
            for (int i = 0; i < 7; i++) query("employee/delete", "employee_id", employeeId("1390000980" + i));
        }
    }

    @Test
    public void employeeInfoWithoutAStoreListLoadsWithoutError() throws Exception {
        // This reply has a success flag but no Store_List, so the test checks that the screen
        // copes with the missing field.
        server.next.put("employee/info", new JSONObject().put("flag", "0")
                .put("data", new JSONObject().put("Employee_ID", 3).put("RealName", "王强")));
        Activity edit = open(a -> APPUtils.EmployeeInfo_To(a, 3));
        waitUntil(() -> shows(edit, "王强"));
        // Nothing logged under AsyncTaskUtils means the load raised no error.
        assertTrue(ShadowLog.getLogsForTag("AsyncTaskUtils").isEmpty());
    }

    @Test
    public void walletRetriesAFailedLoadKeepsItsRowsAndLogsNoTrades() throws Exception {
        // The failing flag makes the screen show the reply's msg as a toast.
        server.next.put("user/bank_trade_list", new JSONObject().put("flag", "1").put("msg", "系统繁忙"));
        // The controller is kept so the activity can be paused and resumed.
        ActivityController<Activity_Wallet_> c = Robolectric.buildActivity(Activity_Wallet_.class, new Intent()).setup();
        waitUntil(() -> "系统繁忙".equals(toast()));
        ListView list = c.get().findViewById(R.id.lvWallet);
        c.pause().resume();                     // the failed load is asked again
        waitUntil(() -> list.getAdapter().getCount() == 10);
        c.pause().resume();                     // the loaded rows stay
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getCount());
        // Nothing was logged under "wallet" along the way.
        assertTrue(ShadowLog.getLogsForTag("wallet").isEmpty());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void rightsDenyWithAToastOncePerTwoSeconds() throws Exception {
        signIn(CLERK);                        // [Order]01, [Store]01
        Activity host = start(Activity.class, new Intent());
        APPUtils.StoreInfo_To(host);
        assertOpened(host, Activity_StoreInfo_.class);
        Thread.sleep(2001);                   // no denial or Back press in the last 2 s
        // The count is cleared here so only toasts from the loop below are counted.
        ShadowToast.reset();
        // CLERK is denied each of these four screens, and each call starts nothing.
        for (Consumer<Activity> to : Arrays.<Consumer<Activity>>asList(APPUtils::EmployeeList_To,
                a -> APPUtils.EmployeeInfo_To(a, 2), APPUtils::ServiceSet_To, a -> APPUtils.ServiceAdd_To(a, 1, 1))) {
            to.accept(host);
            assertNull(shadowOf(host).getNextStartedActivity());
        }
        assertEquals("您无此权限", toast());
        // Four denials within two seconds give only one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void signedOutWalletOpensLogin() {
        signOut();
        Activity wallet = open(APPUtils::Wallet_To);
        // A signed-out user is sent to login instead of the wallet.
        assertOpened(wallet, Activity_Login.class);
    }

    @Test
    public void employeeDeleteCancelledKeepsAndRefusedShowsWhy() {
        addEmployee();
        Activity list = open(APPUtils::EmployeeList_To);
        waitUntil(() -> shows(list, "临时工"));
        row(list, "临时工").findViewById(R.id.Item_Employee_delete).performClick();
        prompt(list, 911, R.id.txtCancel);
        View loading = list.findViewById(R.id.pbHeader_Loading);
        waitUntil(() -> loading.getVisibility() != View.VISIBLE);       // no delete under way
        // Deleting one's own row is refused on the server, and its message is shown.
        row(list, MASTER).findViewById(R.id.Item_Employee_delete).performClick();
        prompt(list, 911, R.id.txtEnter);
        waitUntil(() -> "不能删除自己".equals(toast()));
        // The cancelled delete left the TEMP employee both on the server and in the list.
        assertTrue(employeeId(TEMP) > 0 && shows(list, "临时工"));
    }

    @Test
    public void saveErrorsShowTheServersMessage() {
        Activity add = open(a -> APPUtils.EmployeeInfo_To(a, -1));
        // The wait lets the form finish loading before save is pressed.
        waitUntil(() -> ((ViewGroup) add.findViewById(R.id.linManageStore)).getChildCount() == 3);
        // A short phone number is rejected by the server, and the screen stays open showing the
        // server's message.
        type(add, R.id.etMemberPhone, "1390000");
        type(add, R.id.etMemberName, "某人");
        add.findViewById(R.id.txtSave).performClick();
        waitUntil(() -> "手机号格式不正确".equals(toast()));
        assertFalse(add.isFinishing());

        Activity service = open(APPUtils::ServiceAdd_To);
        // Saving with no name is refused in the same way.
        service.findViewById(R.id.btnEnter).performClick();
        waitUntil(() -> "服务名称不能为空".equals(toast()));
        assertFalse(service.isFinishing());

        Activity unknown = open(a -> APPUtils.EmployeeInfo_To(a, 999));
        waitUntil(() -> "员工不存在".equals(toast()));
        // The clock moves on a second before the wait, so a close timed after the toast can run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitUntil(unknown::isFinishing);
    }

    // ---------------------------------------------------------------- helpers

    /** Calls an APPUtils *_To on a started activity and starts the screen it opens. */
    private static Activity open(Consumer<Activity> to) {
        // A plain Activity hosts the *_To call, because those calls need an activity to start
        // from.
        Activity host = start(Activity.class, new Intent());
        to.accept(host);
        return follow(host);
    }

    /** Answers the Dialog_Prompt the activity opened for this request with a tap on the button. */
    private static void prompt(Activity from, int request, int button) {
        // This takes the next start-for-result and checks it has the expected request code.
        IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        // The prompt is started with that same intent, so its buttons exist to be tapped.
        Activity prompt = start(Dialog_Prompt.class, asked.intent);
        prompt.findViewById(button).performClick();
        // The prompt's result code and data are handed back to the list, as onActivityResult would
        // receive them.
        shadowOf(from).receiveResult(asked.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
    }

    /** The list row that shows this text. */
    private static View row(Activity list, String text) {
        View v = find(list.findViewById(R.id.lvEmployeeList), text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String text) {
        // The search is depth-first and needs the text to match exactly; it returns the first
        // match in tree order, or null when nothing matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static JSONObject query(String path, Object... kv) {
        ContentValues params = new ContentValues();
        // kv holds keys and values in turn, and each value is stored as text; an odd count throws
        // an index error.
        for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], String.valueOf(kv[i + 1]));
        return InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(), BIZ + path, params);
    }

    private static int addEmployee() {
        // The throwaway employee is made in store 1, and its id is then looked up by phone.
        query("employee/edit", "phone", TEMP, "realname", "临时工", "store_list", "1");
        return employeeId(TEMP);
    }

    private static int employeeId(String phone) {
        JSONArray rows = query("employee/list", "keyword", phone).optJSONObject("data").optJSONArray("aaData");
        // The first row found for the phone gives the id, and an empty result gives -1.
        return rows.length() == 0 ? -1 : rows.optJSONObject(0).optInt("Employee_ID");
    }

    private static JSONObject employee(int id) {
        // Returns the data object of the employee/info reply.
        return query("employee/info", "employee_id", id).optJSONObject("data");
    }
}
