/*
 * Covers the order list, order detail, service order detail, member list and member detail
 * screens, plus APPUtils' car name, phone masking and dialling helpers. Each test signs in as the
 * master account and starts a Welcome activity as host: an APPUtils launcher records an intent on
 * it, and AppDriver.follow or followAsSystem starts the screen from that intent. The rows helper
 * builds every adapter row, and waitRows counts rows without section headers, so rows not yet
 * scrolled into view still count. Paging is driven by scrollToEnd, which reports an idle scroll
 * state by hand. Some tests change the server's members list or its next replies, and restore the
 * members in a finally block.
 */
package com.bralavik.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import koc.common.module.Module_SectionedBaseAdapter;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.InterfaceUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Order list, order detail, service order detail, member list, member detail, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class OrdersMembersTest {
    /**
     * Car text that both order details are expected to show.
     */
    private static final String CAR = "2012款 飞驰 逸行 1.6L 自动 两厢";
    private Activity host;

    @Before
    public void setUp() {
        AppDriver.signIn(AppDriver.MASTER);
        // A fresh host each test, so intents started by an earlier test are never followed.
        host = AppDriver.start(Activity_Welcome.class, new Intent());
    }

    @Test
    public void orderListPagesDaysSearchAndDateFilter() {
        APPUtils.OrderList_To(host);
        Activity a = AppDriver.follow(host);
        ListView lv = a.findViewById(R.id.lvList);
        LocalDate today = LocalDate.now();
        // The first page holds 20 order rows, today's summary row among them.
        waitRows(lv, 20);
        assertTrue(rows(lv).contains(today + " [ 3单 / ￥819.0 ]"));
        // Scrolling to the end loads the next page, taking the list to 30 rows and reaching the
        // day nine days back.
        scrollToEnd(lv);
        waitRows(lv, 30);
        assertTrue(rows(lv).contains(today + " [ 3单 / ￥819.0 ]"));
        assertTrue(rows(lv).contains(today.minusDays(9) + " [ 3单 / ￥1008.0 ]"));
        // Date filter: yesterday only; the panel closes.
        a.findViewById(R.id.vHeader_Right).performClick();
        // Start and end on the same day filter to that day alone: 4 orders.
        pickDate(a, R.id.relStartDate, today.minusDays(1));
        pickDate(a, R.id.relEndDate, today.minusDays(1));
        a.findViewById(R.id.txtScreenEnter).performClick();
        waitRows(lv, 4);
        assertTrue(rows(lv).contains(today.minusDays(1) + " [ 4单 / ￥1008.0 ]"));
        assertEquals(View.GONE, a.findViewById(R.id.vFilterContent).getVisibility());
        // Member phone: only that member's three orders.
        a.findViewById(R.id.vHeader_Right).performClick();
        // Remove clears the earlier date filter before the phone is set.
        a.findViewById(R.id.txtScreenRemove).performClick();
        ((TextView) a.findViewById(R.id.etMemberPhone)).setText("13912340003");
        a.findViewById(R.id.txtScreenEnter).performClick();
        waitRows(lv, 3);
        // Splitting with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces: 3
        // orders give 4 pieces, minus one is 3.
        assertEquals(3, rows(lv).split(" 139\\*{4}0003\n", -1).length - 1);
        // Clear empties the panel (which stays open); confirming lists every day again.
        a.findViewById(R.id.vHeader_Right).performClick();
        a.findViewById(R.id.txtScreenRemove).performClick();
        assertEquals("", text(a, R.id.txtStartTime));
        assertEquals(View.VISIBLE, a.findViewById(R.id.vFilterContent).getVisibility());
        a.findViewById(R.id.txtScreenEnter).performClick();
        // With no filter the list is back to its first page of 20.
        waitRows(lv, 20);
        // Search.
        ((TextView) a.findViewById(R.id.txtHeader_Search_Value)).setText("3001");
        a.findViewById(R.id.txtHeader_Search_SearchBtn).performClick();
        waitRows(lv, 1);
        // The search leaves one row: a single order nine days back, with its service item.
        assertTrue(rows(lv).contains(today.minusDays(9) + " [ 1单 / ￥486.0 ]\n服务项目:大保养套餐"));
    }

    @Test
    public void orderDetailShowsItemsProgressCarAndOpensMember() {
        APPUtils.OrderInfo_To(host, "3082");
        Activity a = AppDriver.follow(host);
        AppDriver.waitUntil(() -> AppDriver.shows(a, "服务中"));
        assertShows(a, "3082", "￥ 380.0", "到店保养：顺达汽修中心店", "13912340000", CAR, "粤A10000",
                "机油\n4升\n320.00", "机油滤清器\n1个\n60.00", "保养工时\n免费");
        // Status 7 at the shop: paid and delivered are checked, service is current, no sign step.
        assertTrue(text(a, R.id.txtProgress_Delivery_Point).length() > 0);
        assertEquals("", text(a, R.id.txtProgress_Service_Point));
        assertEquals(View.GONE, a.findViewById(R.id.vProgress_Sign).getVisibility());
        a.findViewById(R.id.txtToUserInfo).performClick();
        // assertMember checks the opened screen and its User_ID of 2001.
        assertMember(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void serviceOrderDetailShowsOrderCallsAndOpensMember() {
        APPUtils.OrderStoreInfo_To(host, "3002");
        Activity a = AppDriver.follow(host);
        AppDriver.waitUntil(() -> AppDriver.shows(a, "钣金修理"));
        assertShows(a, "已完成", "顺达汽修中心店", "3002", "￥ 160.00\n", "￥ 160.00", "139****0000", CAR);
        a.findViewById(R.id.txtUserPhone).performClick();
        // Tapping the phone dials the full number through a tel: URI, though the screen shows it
        // masked.
        assertEquals("tel:13912340000", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.txtToUserInfo).performClick();
        assertMember(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void memberListPagesMonthsFilterSearchAndClear() {
        // Three copies of every member, so a store has 36 and the list two pages of 30.
        List<Object> members = ReflectionHelpers.getField(ReflectionHelpers.getField(AppDriver.server, "db"), "members");
        // The server's members list is reached by reflection through its db field and grown in
        // place; seed keeps the 12 originals so the copies can be removed.
        List<Object> seed = new ArrayList<>(members);
        members.addAll(seed);
        members.addAll(seed);
        Activity a;
        ListView lv;
        try {
            APPUtils.UserList_To(host);
            a = AppDriver.follow(host);
            lv = a.findViewById(R.id.lvList);
            waitRows(lv, 30);
            assertTrue(AppDriver.shows(a, "符合条件的会员数：36 人"));
            // The first row's text ends with the current year-month, so the first section is the
            // present month.
            assertTrue(rows(lv).split("\n")[0].endsWith(" " + YearMonth.now()));
            scrollToEnd(lv);
            waitRows(lv, 36);
        } finally {
            // Clearing from index seed.size() to the end drops both copies and restores the 12
            // originals even when an assertion failed.
            members.subList(seed.size(), members.size()).clear();
        }
        // Filter by phone, clear the filter, then search.
        a.findViewById(R.id.txtFilterButton).performClick();
        ((TextView) a.findViewById(R.id.etMemberPhone)).setText("13912340003");
        a.findViewById(R.id.txtScreenEnter).performClick();
        waitRows(lv, 1);
        assertTrue(rows(lv).contains("139****0003"));
        a.findViewById(R.id.txtFilterButton).performClick();
        a.findViewById(R.id.txtScreenRemove).performClick();
        assertEquals("", text(a, R.id.etMemberPhone));
        a.findViewById(R.id.txtScreenEnter).performClick();
        // After clearing the filter, all 12 members return.
        waitRows(lv, 12);
        ((TextView) a.findViewById(R.id.txtHeader_Search_Value)).setText("粤A10000");
        a.findViewById(R.id.txtHeaderSearch_Search).performClick();
        waitRows(lv, 1);
        assertTrue(rows(lv).contains("139****0000"));
    }

    @Test
    public void memberRowWithNoCarDropsTheLogoOfTheRowItReuses() {
        APPUtils.UserList_To(host);
        Activity a = AppDriver.follow(host);
        ListView lv = a.findViewById(R.id.lvList);
        waitRows(lv, 12);
        ListAdapter adapter = lv.getAdapter();
        int noCar = 0;
        while (!AppDriver.texts(adapter.getView(noCar, null, lv)).contains("139****0027")) noCar++;
        // Row 1 is built fresh and its car logo left to load, so the view carries a drawable; the
        // loop above finds the index of the member without a car by building rows until that
        // masked phone shows.
        View row = adapter.getView(1, null, lv);
        ImageView logo = row.findViewById(R.id.imgMemberCarLogo);
        AppDriver.waitUntil(() -> logo.getDrawable() != null);
        // Passing that view as convertView for the member without a car must return the same view,
        // with the placeholder text and no logo left over from row 1.
        assertEquals(row, adapter.getView(noCar, row, lv));
        assertTrue(AppDriver.texts(row).contains("未填写"));
        assertNull(logo.getDrawable());
    }

    @Test
    public void memberDetailShowsCarsOrdersAndCallsTextsChats() {
        APPUtils.MemberInfo_To(host, "2001");
        Activity a = AppDriver.follow(host);
        AppDriver.waitUntil(() -> AppDriver.shows(a, "粤A28650"));
        assertShows(a, "2001", "13912340000", "飞驰 逸行 粤A10000", "2012款 1.6L 自动舒适版 1.6L 自动 两厢",
                "雷风 疾风 粤A28650");
        a.findViewById(R.id.btnOrder).performClick();
        ListView orders = a.findViewById(R.id.lvOrderList);
        // The orders list fills after the button press, so the wait needs at least one row.
        AppDriver.waitUntil(() -> orders.getAdapter().getCount() > 0);
        assertTrue(rows(orders).contains("139****0000"));
        a.findViewById(R.id.txtCall).performClick();
        assertEquals("tel:13912340000", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.txtSendMessage).performClick();
        assertEquals("smsto:13912340000", shadowOf(a).getNextStartedActivity().getDataString());
        // Chat passes the member ID as Objectid, with Type 2.
        a.findViewById(R.id.txtChat).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_ConvesationInfo_.class.getName(), chat.getComponent().getClassName());
        assertEquals("2001", chat.getStringExtra("Objectid"));
        assertEquals(2, chat.getIntExtra("Type", 0));
    }

    @Test
    public void memberListAskedForMoreWhileAPageLoadsAddsThatPageOnce() throws Exception {
        List<Object> members = ReflectionHelpers.getField(ReflectionHelpers.getField(AppDriver.server, "db"), "members");
        List<Object> seed = new ArrayList<>(members);
        // Same growth to 36 members as in the paging test, undone in the finally.
        members.addAll(seed);
        members.addAll(seed);
        try {
            APPUtils.UserList_To(host);
            ListView lv = AppDriver.follow(host).findViewById(R.id.lvList);
            waitRows(lv, 30);
            scrollToEnd(lv);
            AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
            // Reporting idle again before page two arrives asks for more while that page is still
            // loading.
            l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);   // again, page two not in yet
            waitRows(lv, 36);
            // After a pause for any second reply to land, the list must still hold 36 rows, so
            // page two was added once.
            Thread.sleep(500);
            waitRows(lv, 36);
        } finally {
            members.subList(seed.size(), members.size()).clear();
        }
    }

    @Test
    public void memberOrdersOpenedWhileDetailsLoadShowAndCarRowsKeepTheirLicence() throws Exception {
        // Two rows: the first with Car_ID -1 and no License, the second with car 501 and a
        // licence.
        JSONArray rows = new JSONArray().put(new JSONObject().put("Order_ID", "1").put("Car_ID", -1))
                .put(new JSONObject().put("Order_ID", "2").put("Car_ID", 501).put("License", "粤A10000"));
        // The server answers member/order_list with these two rows instead of its own data.
        AppDriver.server.next.put("member/order_list", new JSONObject().put("flag", "0").put("data", new JSONObject().put("aaData", rows)));
        APPUtils.MemberInfo_To(host, "2001");
        // Only create() runs here, so the orders button is pressed before start and resume.
        ActivityController<Activity_UserInfo_> c = Robolectric.buildActivity(Activity_UserInfo_.class,
                shadowOf(host).getNextStartedActivity()).create();
        c.get().findViewById(R.id.btnOrder).performClick();      // the member's details are still loading
        c.start().postCreate(null).resume().visible();
        ListView orders = c.get().findViewById(R.id.lvOrderList);
        AppDriver.waitUntil(() -> orders.getAdapter().getCount() == 2);
        View row = orders.getAdapter().getView(0, null, orders);
        // Reusing the row built for the carless order for the car order must show the licence and
        // brand views again.
        assertEquals(row, orders.getAdapter().getView(1, row, orders));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtOrderLicense).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgOrderBrand).getVisibility());
    }

    @Test
    public void orderDetailShowsTheOrderTotalAndTheCountOfAReusedRow() {
        APPUtils.OrderInfo_To(host, "3082");
        Activity a = AppDriver.follow(host);
        AppDriver.waitUntil(() -> AppDriver.shows(a, "服务中"));
        assertEquals("￥ 380.0", text(a, R.id.txtAmt));
        // The service amount shows on its own, 0.0 for this order.
        assertEquals("￥ 0.0", text(a, R.id.txtServiceAmt));
        // The labour row, which has no count, reused for the oil.
        ListAdapter items = ((AbsListView) a.findViewById(R.id.mgvMaintenanceList)).getAdapter();
        // Row 2 is built first and passed as convertView for row 0, so the adapter has to rebind a
        // view whose count was hidden.
        View row = items.getView(2, null, null);
        assertEquals(row, items.getView(0, row, null));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtItemNum).getVisibility());
    }

    @Test
    public void orderListKeepsItsPagesWhenShownAgain() {
        APPUtils.OrderList_To(host);
        // setup() runs the full lifecycle, and the controller is kept so the activity can be
        // paused and resumed.
        ActivityController<Activity_OrderList_> c =
                Robolectric.buildActivity(Activity_OrderList_.class, shadowOf(host).getNextStartedActivity()).setup();
        ListView lv = c.get().findViewById(R.id.lvList);
        waitRows(lv, 20);
        scrollToEnd(lv);
        waitRows(lv, 30);
        c.pause().resume(); // back from an order's detail
        // A new end scroll after resuming must leave the count at 30 once loading ends.
        scrollToEnd(lv);
        AppDriver.waitUntil(() -> c.get().findViewById(R.id.pbHeader_Loading).getVisibility() == View.GONE);
        // Adapter count minus section count gives the order rows, as in waitRows.
        assertEquals(30, lv.getAdapter().getCount() - ((Module_SectionedBaseAdapter) lv.getAdapter()).getSectionCount());
    }

    @Test
    public void orderListSearchWhileAPageLoadsShowsTheSearch() {
        APPUtils.OrderList_To(host);
        Activity a;
        synchronized (AppDriver.server) { // the backend holds the first page until the search is made
            a = AppDriver.follow(host);
            // A thread BLOCKED with BackendServer.call on its stack shows the first page's request
            // is waiting on the server's monitor held here; the search is typed and submitted
            // before the lock is released.
            AppDriver.waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState()
                    == Thread.State.BLOCKED && java.util.Arrays.toString(t.getValue()).contains("BackendServer.call")));
            AppDriver.type(a, R.id.txtHeader_Search_Value, "3001");
            a.findViewById(R.id.txtHeader_Search_SearchBtn).performClick();
        }
        ListView lv = a.findViewById(R.id.lvList);
        // Once the lock is released, the wait needs rows in the list and the loading spinner
        // hidden.
        AppDriver.waitUntil(() -> lv.getAdapter().getCount() > 0 && a.findViewById(R.id.pbHeader_Loading).getVisibility() == View.GONE);
        assertTrue(rows(lv).contains(LocalDate.now().minusDays(9) + " [ 1单 / ￥486.0 ]\n服务项目:大保养套餐"));
        // Two adapter entries, the single order row and its day header, so none of the held first
        // page's rows were added.
        assertEquals(2, lv.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void carNameOrdersPartsAndJoinsTurboToDisplacement() {
        // The year comes first with its suffix, then brand, model and the next two parts, then
        // displacement with the turbo mark appended, then the ninth argument and last the eighth.
        assertEquals("2015款 B M L Mo 1.6LT 自动 三厢", APPUtils.CarName("B", "M", "L", "Mo", "2015", "1.6L", "T", "三厢", "自动"));
        // Null and empty parts are skipped, and the turbo mark is dropped when the displacement is
        // empty.
        assertEquals("B 自动", APPUtils.CarName("B", null, "", null, "", "", "T", null, "自动"));
        // All parts null give an empty string, not null.
        assertEquals("", APPUtils.CarName(null, null, null, null, null, null, null, null, null));
    }

    @Test
    public void hidePhoneMasksOnlyElevenCharacters() {
        // An 11-character number keeps its first 3 and last 4 characters with four stars between;
        // a 10-character one comes back unchanged; null gives null.
        assertEquals("139****5678", APPUtils.HidePhone("13912345678"));
        assertEquals("0201234567", APPUtils.HidePhone("0201234567"));
        assertNull(APPUtils.HidePhone(null));
    }

    @Test
    public void callPhoneAndSendMessageStartNothingWithoutAUsableNumber() {
        Context app = RuntimeEnvironment.getApplication();
        // A null number, a hyphenated number and an empty message number all start no activity.
        APPUtils.CallPhone(app, null);
        APPUtils.CallPhone(app, "020-88886661");
        APPUtils.SendMessage(app, "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void orderDetailsRejectMissingAndUnknownOrders() {
        // An empty order ID makes both detail screens toast and finish in onCreate.
        APPUtils.OrderInfo_To(host, "");
        assertTrue(followAsSystem(host).isFinishing());
        assertEquals("无效订单", AppDriver.toast());
        APPUtils.OrderStoreInfo_To(host, "");
        assertTrue(followAsSystem(host).isFinishing());
        assertEquals("无效订单", AppDriver.toast());
        // An unknown order: the detail closes, the service order detail stays.
        APPUtils.OrderInfo_To(host, "9999");
        Activity info = followAsSystem(host);
        // Two toasts are already shown, so counts of 3 and then 4 mark the toasts for the unknown
        // order on each screen.
        AppDriver.waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("订单不存在", AppDriver.toast());
        assertTrue(info.isFinishing());
        APPUtils.OrderStoreInfo_To(host, "9999");
        Activity storeInfo = followAsSystem(host);
        AppDriver.waitUntil(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("订单不存在", AppDriver.toast());
        assertFalse(storeInfo.isFinishing());
    }

    @Test
    public void memberDetailRejectsMissingAndUnknownMembers() {
        APPUtils.MemberInfo_To(host, "");
        assertTrue(followAsSystem(host).isFinishing());
        assertEquals("会员ID无效", AppDriver.toast());
        APPUtils.MemberInfo_To(host, "9999");
        // An unknown member toasts and stays open until one more second of looper time, then
        // finishes.
        Activity a = followAsSystem(host);
        AppDriver.waitUntil(() -> "会员不存在".equals(AppDriver.toast()));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void listsToastAFailedPage() {
        // The server forgets the session while the app still counts as signed in.
        InterfaceUtils.Common_Query(RuntimeEnvironment.getApplication(), AppDriver.BIZ + "user/logout", null);
        APPUtils.OrderList_To(host);
        AppDriver.follow(host);
        // Each list toasts once: the count goes to 1 after the order list and 2 after the member
        // list.
        AppDriver.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("请先登录", AppDriver.toast());
        APPUtils.UserList_To(host);
        AppDriver.follow(host);
        AppDriver.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("请先登录", AppDriver.toast());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts what the activity started, as the system does: one that finishes in onCreate goes no further. */
    private static Activity followAsSystem(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                ReflectionHelpers.loadClass(from.getClassLoader(), next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        // An activity that finished in onCreate skips start and resume, as under the system.
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private static void assertMember(Intent next) {
        assertEquals(Activity_UserInfo_.class.getName(), next.getComponent().getClassName());
        assertEquals("2001", next.getStringExtra("User_ID"));
    }

    private static void assertShows(Activity a, String... texts) {
        String s = AppDriver.texts(a);
        for (String t : texts) assertTrue(t, s.contains(t));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every row of the list as its texts, whether scrolled into view or not. */
    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // Each position is built with a null convertView, section headers included, and the texts
        // are appended in order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(AppDriver.texts(lv.getAdapter().getView(i, null, lv)));
        return sb.toString();
    }

    /** Waits for the list to hold n rows (section headers aside). */
    private static void waitRows(ListView lv, int n) {
        // For example, 20 rows under 2 day headers give an adapter count of 22, which passes for n
        // = 20; the adapter must be a Module_SectionedBaseAdapter.
        AppDriver.waitUntil(() -> lv.getAdapter().getCount() - ((Module_SectionedBaseAdapter) lv.getAdapter()).getSectionCount() == n);
    }

    /** Scrolls to the last row and lets the list come to rest there. */
    private static void scrollToEnd(ListView lv) {
        lv.setSelection(lv.getCount() - 1);
        // Idling lays the list out at the last row.
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
        // The listener is read by reflection and called directly with SCROLL_STATE_IDLE, so the
        // list reacts as when a scroll comes to rest at the end.
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void pickDate(Activity a, int row, LocalDate day) {
        a.findViewById(row).performClick();
        // Clicking the row opens the date dialog, taken as the latest alert dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) d.findViewById(R.id.dpDatePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // DatePicker months are zero-based, so the line above passes March, month 3, as 2.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the chosen date reach the filter row.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
