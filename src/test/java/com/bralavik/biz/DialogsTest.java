/*
 * Exercises the app's dialog screens under Robolectric: the maintenance item editor, the service
 * type entry and the share sheet, plus one coordinate conversion. Each dialog is opened the way
 * the app opens it: an APPUtils helper is called on a host activity, and the dialog is then
 * started from the intent that host recorded, so both the launching intent and the dialog get
 * checked. Results are read from the dialog's shadow: whether it is finishing, its result code and
 * its result intent's extras. Bad-input cases check the toast and whether the dialog closes or
 * stays open.
 */
package com.bralavik.biz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.baidu.mapapi.model.LatLng;
import com.bralavik.biz.utils.APPUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Dialogs opened only through their APPUtils call; APPUtils.LocationInfoSourceToBaidu. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Bare activity that only acts as the caller; a fresh one is started before each test, and
     * dialogs are started from the intents it records.
     */
    Activity host;

    @Before
    public void setUp() {
        host = AppDriver.start(Activity.class, new Intent());
    }

    @Test
    public void maintenanceItemEditsStockAndReturnsIt() throws Exception {
        // One stock row with quantity 4, count 1 and price 30, so the shown amount starts at count
        // × price = 30.00.
        Activity dialog = maintenance(1, "[{\"ID\":7,\"Quantity\":4,\"Count\":1,\"Price\":30}]");
        assertTrue(AppDriver.texts(dialog), AppDriver.shows(dialog, "润滑发动机")); // from the data file
        assertTrue(AppDriver.shows(dialog, "美孚1号"));
        assertTrue(AppDriver.shows(dialog, "免费"));
        assertTrue(AppDriver.shows(dialog, "30.00"));

        // Plus raises the count from 1 to 2, so the amount becomes 2 × 30 = 60.00.
        dialog.findViewById(R.id.ItemPlus).performClick();
        assertTrue(AppDriver.shows(dialog, "60.00"));
        dialog.findViewById(R.id.btnEnter).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        // The stock list comes back as a JSON string carrying the edited count, 2, and the amount
        // comes back as a double extra, 60.
        assertEquals(2, new JSONArray(result.getStringExtra("MerchandiseStock")).getJSONObject(0).getInt("Count"));
        assertEquals(60, result.getDoubleExtra("MerchandiseAmt", 0), 0.001);
    }

    @Test
    public void serviceTypeIsReturned() {
        APPUtils.Dialog_ServiceAdd_To(host);
        Activity dialog = AppDriver.follow(host);
        ((EditText) dialog.findViewById(R.id.etServiceType)).setText("美容");
        dialog.findViewById(R.id.txtEnter).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("美容", shadowOf(dialog).getResultIntent().getCharSequenceExtra("servicetype").toString());
    }

    @Test
    public void shareShowsTwoTargetsItsTextAndATapCloses() {
        Activity share = AppDriver.start(Dialog_Share.class, new Intent());
        assertTrue(AppDriver.shows(share, "微信好友"));
        assertTrue(AppDriver.shows(share, "微信朋友圈"));
        GridView grid = share.findViewById(R.id.mgvShareList);
        assertEquals(2, grid.getChildCount());
        // Tapping the second target, position 1, closes the sheet.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(share.isFinishing());
        // A Text extra puts the caller's message into the sheet.
        Activity withText = AppDriver.start(Dialog_Share.class, new Intent().putExtra("Text", "分享这家门店"));
        assertTrue(AppDriver.shows(withText, "分享这家门店"));
    }

    @Test
    public void dialogsRejectBadInput() throws Exception {
        // An item ID the dialog does not know, with no stock list, makes it toast and finish at
        // once.
        Activity unknown = maintenance(9999, "");
        assertEquals("参数错误", AppDriver.toast());
        assertTrue(unknown.isFinishing());

        Activity none = maintenance(1, "[{\"ID\":7,\"Quantity\":4,\"Count\":1,\"Price\":30}]");
        // Minus takes the count from 1 to 0; confirming then toasts and leaves the dialog open
        // instead of returning a zero-count item.
        none.findViewById(R.id.ItemMinus).performClick();
        none.findViewById(R.id.btnEnter).performClick();
        assertEquals("商品数量不能为0", AppDriver.toast());
        assertFalse(none.isFinishing());

        APPUtils.Dialog_ServiceAdd_To(host);
        Activity type = AppDriver.follow(host);
        type.findViewById(R.id.txtEnter).performClick();
        assertEquals("类型不能为空", AppDriver.toast());
        // Confirming with no type typed never sets RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());
    }

    @Test
    public void serviceTypeStaysOpenForAnEmptyType() {
        APPUtils.Dialog_ServiceAdd_To(host);
        Activity dialog = AppDriver.follow(host);
        dialog.findViewById(R.id.txtEnter).performClick();
        assertEquals("类型不能为空", AppDriver.toast());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void gcj02PointConvertsToBd09() {
        // The input point is GCJ-02, as the test name says; the BD-09 result must match to within
        // 1e-9 degrees.
        LatLng bd = APPUtils.LocationInfoSourceToBaidu(39.915, 116.404);
        assertEquals(39.92133699351021, bd.latitude, 1e-9);
        assertEquals(116.41036949371029, bd.longitude, 1e-9);
    }

    /** Opens the maintenance item with a stock list to edit, as the app's call does. */
    private Activity maintenance(int id, String stock) throws Exception {
        // An empty stock string is passed as a null list, so the dialog gets no stock to edit.
        APPUtils.MaintenanceInfo_To(host, id, "美孚1号", "", 30, 0,
                stock.isEmpty() ? null : new JSONArray(stock), "L", true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The helper starts the dialog for result with request code 902, and the dialog is then
        // built from that same intent.
        assertEquals(902, started.requestCode);
        return AppDriver.start(Dialog_MaintenanceInfo.class, started.intent);
    }
}
