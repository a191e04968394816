/*
 * Drives the main screen, Activity_Main_, through its home, orders, members and store tabs, the
 * store switcher, the QR code dialogs and the scanner, using the backend that AppDriver serves.
 * Before each test it signs in as the master account, clears the chat unread counts so the unread
 * marker starts hidden, and starts the screen fresh. A tab is shown by clicking its footer and
 * taking the last page of the main container. Most checks wait through AppDriver.waitUntil for
 * backend data to reach the views. Tests that bind another store sign in again in a finally block
 * so later tests start on store 1; failure cases first put a flag '1' reply under one path in the
 * server's next map.
 */
package com.bralavik.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.bralavik.biz.utils.UserData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.leancloud.ChatManager;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Main screen: the four tabs, switching store, QR codes and the scanner. Each test starts signed in on store 1. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The main activity started in signIn; tab, row and assertOpened all read from it.
     */
    private Activity main;

    @Before
    public void signIn() {
        AppDriver.signIn(AppDriver.MASTER);
        // Without this, a message left unread by another test could show the chat marker before
        // the marker check.
        ChatManager.getInstance().getReadCountList().clear();
        main = AppDriver.start(Activity_Main_.class, new Intent());
    }

    @Test
    public void homeShowsTodayRefreshesTurnsBannerMarksChatAndOpensRows() throws Exception {
        // The member's plate appearing shows the home lists have loaded.
        AppDriver.waitUntil(() -> AppDriver.shows(main, "粤A22309"));
        String home = AppDriver.texts(main);
        // Each expected string spans neighbouring views, whose texts AppDriver.texts joins with
        // newlines.
        for (String s : new String[]{"顺达汽车服务有限公司", "顺达汽修中心店", "￥819.00\n3笔", "￥1008.00\n4笔",
                "12\n会员总数\n1\n新增会员\n10\n消费会员", "小保养套餐", "精致洗车", "139****0000"})
            assertTrue(s, home.contains(s));
        // The refresh buttons reload what was blanked: orders and then the first members, or members.
        TextView amt = main.findViewById(R.id.txtOrderNewsAmt);
        TextView phone = row(R.id.mlvUserList, 0).findViewById(R.id.txtMember_Phone);
        // Both texts are blanked first, so the wait only passes once the order refresh has written
        // the order amount and the first member's phone again.
        reloads(() -> main.findViewById(R.id.OrderRefresh).performClick(), amt, phone);
        reloads(() -> main.findViewById(R.id.UserRefresh).performClick(), phone);
        // The banner turns by itself and its dot follows.
        ViewGroup dots = main.findViewById(R.id.linPoints);
        assertEquals(4, dots.getChildCount());
        // Two seconds of main looper time let the banner's timer move it from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vpAD)).getCurrentItem());
        assertPressed(dots, 1);
        // A member's message shows the unread-chat marker.
        View marker = main.findViewById(R.id.txtHeader_Conversation);
        assertEquals(View.GONE, marker.getVisibility());
        ChatManager.setActivityMessageHandler(null); // no chat screen left open by another test
        // A second client, under a member's ID, sends a text into a conversation so the app
        // receives a message as if from a member.
        AVIMClient member = AVIMClient.getInstance("MEMBER#2036");
        member.open(null);
        AVIMTextMessage msg = new AVIMTextMessage();
        msg.setText("在吗");
        member.getConversation("main-screen-test").sendMessage(msg, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
            }
        });
        // The finally closes the member client and drops the conversation's unread entry even when
        // the wait times out, so no unread chat carries over.
        try {
            AppDriver.waitUntil(() -> marker.getVisibility() == View.VISIBLE);
        } finally {
            member.close(null);
            ChatManager.getInstance().removeUnRead("main-screen-test");
        }
        // Rows open the maintenance order, the service order and the member.
        row(R.id.mlvOrderList, 0).findViewById(R.id.ItemOrderToInfo).performClick();
        assertOpened(Activity_OrderInfo_.class);
        row(R.id.mlvOrderList, 1).findViewById(R.id.ItemOrderToInfo).performClick();
        assertOpened(Activity_OrderStoreInfo_.class);
        row(R.id.mlvUserList, 0).findViewById(R.id.ItemContent).performClick();
        // The member row passes that member's ID as the User_ID extra.
        assertEquals("2001", assertOpened(Activity_UserInfo_.class).getStringExtra("User_ID"));
        // Pull to refresh, last and at once: the header's scroll animation would keep idle() busy.
        reloads(() -> ((PtrFrameLayout) main.findViewById(R.id.ptrPullToRefresh)).autoRefresh(true, 0), amt);
    }

    @Test
    public void ordersTabShowsSummaryAndDaysOpensADayAndSearches() {
        View tab = tab(R.id.vFooter_Order);
        AppDriver.waitUntil(() -> AppDriver.shows(main, "保养:"));
        String orders = AppDriver.texts(main);
        for (String s : new String[]{"819.00\n订单：3 笔", "￥1008.00\n订单:4笔", "新订单\n小保养套餐",
                "3单 [ 保养:2单 / 服务:1单 ]"})
            assertTrue(s, orders.contains(s));
        AbsListView days = tab.findViewById(R.id.mlvOrderHistory);
        // The day list holds ten day entries.
        assertEquals(10, days.getAdapter().getCount());
        days.getChildAt(0).findViewById(R.id.linOrderToContent).performClick();
        Intent list = assertOpened(Activity_OrderList_.class);
        // Opening a day passes it as both StartDay and EndDay, in the ISO form LocalDate.toString
        // gives.
        assertEquals(LocalDate.now().toString(), list.getStringExtra("StartDay"));
        assertEquals(LocalDate.now().toString(), list.getStringExtra("EndDay"));
        // Member 2001's car was served on three of the ten days.
        ((EditText) tab.findViewById(R.id.txtHeader_Search_Value)).setText("粤A10000");
        tab.findViewById(R.id.btnHeaderSearch).performClick();
        // Searching by plate narrows the days from 10 to 3.
        AppDriver.waitUntil(() -> days.getAdapter().getCount() == 3);
    }

    @Test
    public void membersTabShowsCountersBrandsAndMembersAndOpensABrand() throws Exception {
        View tab = tab(R.id.vFooter_User);
        AppDriver.waitUntil(() -> AppDriver.shows(main, "粤A22309"));
        // The counters are followed directly by the car-model heading that precedes the brand
        // grid.
        assertTrue(AppDriver.texts(tab).contains("12\n会员总数\n1\n新增会员\n10\n消费会员\n会员车型"));
        AbsListView brands = tab.findViewById(R.id.mgvBrandList);
        assertEquals(6, brands.getAdapter().getCount());
        assertEquals(12, ((AbsListView) tab.findViewById(R.id.mlvUserList)).getAdapter().getCount());
        // The brand's ID is read from the adapter's JSON item so the opened member list can be
        // checked against it.
        int brand = ((JSONObject) brands.getAdapter().getItem(1)).getInt("Brand_ID");
        brands.getChildAt(1).findViewById(R.id.ItemBrandContent).performClick();
        assertEquals(brand, assertOpened(Activity_UserList_.class).getIntExtra("Brand_ID", -1));
    }

    @Test
    public void membersTabPulledAgainWhileLoadingStillShowsTheFirstMembers() throws Exception {
        View tab = tab(R.id.vFooter_User);
        AbsListView members = tab.findViewById(R.id.mlvUserList);
        AppDriver.waitUntil(() -> members.getAdapter().getCount() == 12);
        // The members fragment is found by reflection, by searching the activity's listFragment
        // list for the Fragment_Main_User instance.
        Object fragment = ((List<?>) ReflectionHelpers.getField(main, "listFragment")).stream()
                .filter(f -> f instanceof Fragment_Main_User).findFirst().get();
        // Keeps the current brand list reference; a different reference later shows the pull's
        // brand reply has been handled.
        Object brands = ReflectionHelpers.getField(fragment, "mMemberBrandList");
        PtrFrameLayout ptr = tab.findViewById(R.id.ptrPullToRefresh);
        // The pull handler is read from the PtrFrameLayout and called directly, starting a refresh
        // without a drag; the loop below runs single tasks, sleeping when the looper is empty, and
        // stops right after the brand list is replaced.
        PtrHandler pull = ReflectionHelpers.getField(ptr, "mPtrHandler");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        pull.onRefreshBegin(ptr);
        // One task at a time until the brands are in and the members asked for.
        while (ReflectionHelpers.getField(fragment, "mMemberBrandList") == brands)
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        Thread.sleep(500);              // the members answered, not yet shown
        pull.onRefreshBegin(ptr);
        // Three rounds of idling with pauses let both pulls' replies arrive and be handled; the
        // list must then hold exactly the 12 members.
        for (int i = 0; i < 3; i++) {
            looper.idle();
            Thread.sleep(300);
        }
        looper.idle();
        assertEquals(12, members.getAdapter().getCount());
    }

    @Test
    public void storeTabShowsStoresAndEmployeeOpensMenuAndSwipeBindsStore() {
        View tab = tab(R.id.vFooter_Serve);
        AppDriver.waitUntil(() -> AppDriver.shows(main, "顺达汽修中心店"));
        assertTrue(AppDriver.texts(tab).contains("张伟:13800000001"));
        ViewGroup dots = tab.findViewById(R.id.main_user_linpoints);
        // The store pager has three dots, and the first is pressed because store 1 is bound.
        assertEquals(3, dots.getChildCount());
        assertPressed(dots, 0);
        AbsListView menu = tab.findViewById(R.id.GVBasicManager);
        // Menu positions 0 to 3 must open these screens in this order.
        Class<?>[] screens = {Activity_MySetting_.class, Activity_StoreInfo_.class, Activity_ServiceSet_.class,
                Activity_EmployeeList_.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            assertOpened(screens[i]);
        }
        ViewPager stores = tab.findViewById(R.id.vpStorePhoto);
        // Paging the store photos binds the shown store: page 1 binds store 2 and presses its dot,
        // page 0 binds store 1 again; the finally signs in anew so UserData is back on store 1
        // whatever fails.
        try {
            stores.setCurrentItem(1);
            AppDriver.waitUntil(() -> UserData.Store_ID == 2);
            assertPressed(dots, 1);
            stores.setCurrentItem(0);
            AppDriver.waitUntil(() -> UserData.Store_ID == 1);
        } finally {
            AppDriver.signIn(AppDriver.MASTER);
        }
    }

    @Test
    public void switchStoreListsStoresAndBindsTheTappedOne() {
        main.findViewById(R.id.header_store).performClick();
        Activity dialog = AppDriver.follow(main);
        AppDriver.waitUntil(() -> AppDriver.shows(dialog, "顺达汽修西区店"));
        AbsListView list = dialog.findViewById(R.id.mlvList);
        assertEquals(3, list.getChildCount());
        assertTrue(AppDriver.texts(list.getChildAt(1)).contains("顺达汽修东区店\n020-88886662\n广州市黄埔区开发大道16号"));
        try {
            // Tapping the second row binds store 2 and writes its ID and name into UserData before
            // the dialog closes.
            list.getChildAt(1).findViewById(R.id.relContent).performClick();
            AppDriver.waitUntil(dialog::isFinishing);
            assertEquals(2, UserData.Store_ID);
            assertEquals("顺达汽修东区店", UserData.Store_Name);
        } finally {
            AppDriver.signIn(AppDriver.MASTER);
        }
    }

    @Test
    public void qrCodesOfStoreAndEmployeeShowTheirDetails() throws Exception {
        View tab = tab(R.id.vFooter_Serve);
        AppDriver.waitUntil(() -> AppDriver.shows(main, "顺达汽修中心店"));
        // The store page is found by its tag, the Integer 1.
        View store = tab.findViewById(R.id.vpStorePhoto).findViewWithTag(1);
        // Each case holds the heading text, the details text and the exact string the QR image
        // must decode to.
        String[][] cases = {
                {"扫描二维码进入店铺\n", "顺达汽修中心店\n020-88886661\n广州市天河区中山大道88号", "#STOREINFO#1&-1#"},
                {"扫描二维码添加技师好友\n", "张伟\n13800000001\n店长", "#EMPLOYEEINFO#1#"}};
        View[] buttons = {store.findViewById(R.id.txtStoreQRCode), tab.findViewById(R.id.linEmployeeQRCode)};
        for (int i = 0; i < cases.length; i++) {
            buttons[i].performClick();
            Activity dialog = AppDriver.follow(main);
            String[] c = cases[i];
            AppDriver.waitUntil(() -> AppDriver.shows(dialog, c[1]));
            assertTrue(AppDriver.texts(dialog).contains(c[0]));
            ImageView code = dialog.findViewById(R.id.imgQRCode);
            // The image view's bitmap is decoded back to text and compared whole.
            assertEquals(c[2], QRCodeRulesTest.decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        }
    }

    @Test
    public void scanningAMemberCodeOpensTheMember() throws Exception {
        main.findViewById(R.id.vFooter_QRCode).performClick();
        Activity capture = AppDriver.follow(main);
        // The capture screen's camera field is read by reflection to learn its preview size.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at exactly the preview size, so each preview pixel maps to one matrix
        // cell.
        BitMatrix code = new QRCodeWriter().encode("#USERINFO#2001#", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a width × height luma plane followed by interleaved chroma of half that size; a
        // 640 × 480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma is 0 for a dark module and 255 for a light one, at x = i % width and y = i / width;
        // every chroma byte is 128, giving a grey-scale frame.
        for (int i = 0; i < nv21.length; i++)
            nv21[i] = i >= size.width * size.height ? (byte) 128
                    : code.get(i % size.width, i / size.width) ? 0 : (byte) 255;
        // The shadow camera hands the frame to the screen's preview callback as if the camera had
        // produced it.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertEquals("2001", AppDriver.assertOpened(capture, Activity_UserInfo_.class).getStringExtra("User_ID"));
        // A member code opens that member and closes the scanner.
        assertTrue(capture.isFinishing());
    }

    @Test
    public void homeHidesItsLoadingWhenTheOrdersFail() throws Exception {
        AppDriver.waitUntil(() -> AppDriver.shows(main, "粤A22309"));
        // The orders path answers with flag '1' and a message, which the refresh must show as a
        // toast.
        AppDriver.server.next.put("user/my_order", new JSONObject("{flag:'1',msg:'订单读取失败'}"));
        main.findViewById(R.id.OrderRefresh).performClick();
        // A layout pass in the middle of the load, as a resize would cause; once the failure
        // toasts, the loading spinner must still end hidden.
        relayout(main.findViewById(R.id.mlvOrderList));
        AppDriver.waitUntil(() -> "订单读取失败".equals(AppDriver.toast()));
        assertEquals(View.GONE, main.findViewById(R.id.pbHeader_Loading).getVisibility());
    }

    @Test
    public void ordersTabShowsNewOrdersWhenTheDaysFailAndSearchesAgain() throws Exception {
        // The day list fails as the tab opens, yet the new orders below it must still show.
        AppDriver.server.next.put("user/my_order_list", new JSONObject("{flag:'1',msg:'日报读取失败'}"));
        View tab = tab(R.id.vFooter_Order);
        AppDriver.waitUntil(() -> "日报读取失败".equals(AppDriver.toast()));
        assertTrue(AppDriver.texts(tab).contains("新订单\n小保养套餐"));
        tab.findViewById(R.id.btnHeaderSearch).performClick();
        AppDriver.waitUntil(() -> AppDriver.shows(main, "保养:"));
        // Searching again: the closing keyboard lays the screen out anew while the lists reload.
        tab.findViewById(R.id.btnHeaderSearch).performClick();
        // Both lists are laid out again while they reload; the wait needs all 10 days back.
        relayout(tab.findViewById(R.id.mlvOrderHistory));
        relayout(tab.findViewById(R.id.mlvOrderList));
        AppDriver.waitUntil(() -> ((AbsListView) tab.findViewById(R.id.mlvOrderHistory)).getAdapter().getCount() == 10);
    }

    @Test
    public void orderRowsShowAnAfternoonTimeIn24Hours() throws Exception {
        AppDriver.waitUntil(() -> AppDriver.shows(main, "粤A22309"));
        AbsListView home = main.findViewById(R.id.mlvOrderList);
        View tab = tab(R.id.vFooter_Order);
        AppDriver.waitUntil(() -> AppDriver.shows(main, "保养:"));
        AbsListView orders = tab.findViewById(R.id.mlvOrderList);
        // The first row's JSON item gets a 15:30 Create_Date and the row is built again from the
        // adapter, so it must show the hour as 15, not 03.
        for (AbsListView list : new AbsListView[]{home, orders}) {
            ((JSONObject) list.getAdapter().getItem(0)).put("Create_Date", "2024-05-06 15:30:00");
            assertTrue(AppDriver.texts(list.getAdapter().getView(0, null, list)).contains("05-06 15:30"));
        }
    }

    @Test
    public void switchStoreListsTheStoresAgainWhenBindingFails() throws Exception {
        main.findViewById(R.id.header_store).performClick();
        Activity dialog = AppDriver.follow(main);
        AbsListView list = dialog.findViewById(R.id.mlvList);
        AppDriver.waitUntil(() -> list.getChildCount() == 3);
        // Binding fails only after the dialog has listed its three stores.
        AppDriver.server.next.put("user/bind_store", new JSONObject("{flag:'1',msg:'门店绑定失败'}"));
        list.getChildAt(1).findViewById(R.id.relContent).performClick();
        relayout(list);
        AppDriver.waitUntil(() -> "门店绑定失败".equals(AppDriver.toast())
                && dialog.findViewById(R.id.vLoading).getVisibility() == View.GONE);
        // After the failure the dialog has hidden its loading view, still lists three stores, and
        // UserData stays on store 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, UserData.Store_ID);
    }

    /** Lays the list out one pixel taller, as a resized screen does. */
    private static void relayout(View list) {
        // Moving the bottom edge down one pixel changes the size, so the view goes through a fresh
        // layout pass as on a resize.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
    }

    /** Blanks the texts, does the action and waits until they show what they showed before. */
    private static void reloads(Runnable action, TextView... texts) {
        // Since each text is blanked first, the wait can only pass once the action writes the old
        // value back; a text that was already empty passes at once.
        String[] was = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            was[i] = texts[i].getText().toString();
            texts[i].setText("");
        }
        action.run();
        AppDriver.waitUntil(() -> {
            for (int i = 0; i < texts.length; i++)
                if (!texts[i].getText().toString().equals(was[i])) return false;
            return true;
        });
    }

    private View tab(int footer) {
        // Clicking the footer and idling the main looper lets the switch finish; the page is taken
        // to be the last child of vMain.
        main.findViewById(footer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pages = main.findViewById(R.id.vMain);
        return pages.getChildAt(pages.getChildCount() - 1);
    }

    private View row(int list, int i) {
        // Rows are child views, so only rows laid out on screen are reachable; index 0 is the
        // first visible row.
        return ((ViewGroup) main.findViewById(list)).getChildAt(i);
    }

    private Intent assertOpened(Class<?> screen) {
        return AppDriver.assertOpened(main, screen);
    }

    private static void assertPressed(ViewGroup dots, int i) {
        ImageView dot = (ImageView) dots.getChildAt(i);
        // A dot counts as pressed when its drawable was created from icon_point_press.
        assertEquals(R.drawable.icon_point_press, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }
}
