/*
 * Checks the static APPUtils helpers that turn scanned QR text and push codes into screen starts
 * and reload flags, and that draw and crop QR bitmaps, all under Robolectric. The keyword test
 * changes the shared static UserData.IsMaster and puts it back in a finally block. The push test
 * clears the static UserData.Reload flags before each case. The bitmap tests read the result back
 * with ZXing's QRCodeReader through decode, which proves the crop still leaves a readable code.
 */
package com.bralavik.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.UserData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the QR and push handling rest on: QRCode_Result, UmengCode_Result, CreateBitmap and deleteWhite. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeRulesTest {

    @Test
    public void qrCodeResultOpensByKeywordAndRejectsOtherCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The old value is saved so that tests run later see it unchanged, even when an assertion
        // in the loop fails.
        boolean master = UserData.IsMaster;
        UserData.IsMaster = true;
        try {
            // Each row holds the scanned text, the expected target class, the extra key and the
            // expected extra value. The second row shows that the keyword is still found when it
            // sits inside other text, such as a URL.
            String[][] cases = {{"#USERINFO#2001#", Activity_UserInfo_.class.getName(), "User_ID", "2001"},
                    {"http://x/?c=#ORDERINFO#3001#", Activity_OrderInfo_.class.getName(), "OrderID", "3001"},
                    {"#ORDERSTOREINFO#3002#", Activity_OrderStoreInfo_.class.getName(), "OrderID", "3002"}};
            for (String[] c : cases) {
                assertTrue(c[0], APPUtils.QRCode_Result(activity, c[0]));
                // getNextStartedActivity also removes the recorded intent, so each pass sees only
                // the start made by its own call.
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertEquals(c[1], next.getComponent().getClassName());
                assertEquals(c[3], next.getStringExtra(c[2]));
            }
        } finally {
            UserData.IsMaster = master;
        }
        assertFalse(APPUtils.QRCode_Result(activity, "USERINFO 2001"));
        // A recognised keyword with a payload it refuses still returns true, but it shows a toast
        // instead of opening a screen.
        assertTrue(APPUtils.QRCode_Result(activity, "#STOREINFO#1&-1#"));
        assertEquals("无效的二维码格式", AppDriver.toast());
        // A null here shows that the refused store code started no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void umengCodeResultFlagsTheListToReload() {
        String[] codes = {"ORDER", "USER", "OTHER"};
        // Both ORDER and the unknown OTHER return 0 and flag the order store list, while USER
        // returns 2 and flags the member fragment.
        int[] results = {0, 2, 0};
        for (int i = 0; i < codes.length; i++) {
            // The flags are static, so they are cleared before each call to stop the last case's
            // flag from carrying over.
            UserData.Reload.Activity_OrderStoreList = false;
            UserData.Reload.Fragment_Main_Member = false;
            assertEquals(codes[i], results[i], APPUtils.UmengCode_Result(codes[i]));
            assertEquals(codes[i], results[i] == 0, UserData.Reload.Activity_OrderStoreList);
            assertEquals(codes[i], results[i] == 2, UserData.Reload.Fragment_Main_Member);
        }
    }

    @Test
    public void createBitmapRefusesBadInputAndCropsTheQuietZoneTo10px() throws Exception {
        // A zero width, a negative height and empty text each give null rather than an exception.
        assertNull(APPUtils.CreateBitmap("#EMPLOYEEINFO#1#", 0, 300));
        assertNull(APPUtils.CreateBitmap("#EMPLOYEEINFO#1#", 300, -1));
        assertNull(APPUtils.CreateBitmap("", 300, 300));
        // 21 modules + 8 quiet at 10 px: the code starts at 45 px and is cut back to 10 px a side.
        Bitmap big = APPUtils.CreateBitmap("#EMPLOYEEINFO#1#", 300, 300);
        // 21 modules at 10 px is 210 px, and adding 10 px on each side gives 230.
        assertEquals(230, big.getWidth());
        assertEquals(230, big.getHeight());
        // (9,9) falls in the kept 10 px white margin, and (10,10) is the first dark module of the
        // top-left finder pattern.
        assertEquals(Color.WHITE, big.getPixel(9, 9));
        assertEquals(Color.BLACK, big.getPixel(10, 10));
        assertEquals("#EMPLOYEEINFO#1#", decode(big));
        // At 1 px a module the quiet zone is 4 px: nothing is cut.
        assertEquals(29, APPUtils.CreateBitmap("#EMPLOYEEINFO#1#", 29, 29).getWidth());
    }

    @Test
    public void deleteWhiteKeepsTheCodeAndOneWhiteModuleRightAndBelow() throws Exception {
        BitMatrix src = new QRCodeWriter().encode("#USERINFO#2001#", BarcodeFormat.QR_CODE, 29, 29);
        // getEnclosingRectangle gives {left, top, width, height} of the dark modules.
        int[] rect = src.getEnclosingRectangle();
        BitMatrix res = APPUtils.deleteWhite(src);
        // The result is one wider and one taller than that rectangle, which leaves a white column
        // on the right and a white row below.
        assertEquals(rect[2] + 1, res.getWidth());
        assertEquals(rect[3] + 1, res.getHeight());
        for (int x = 0; x < res.getWidth(); x++)
            for (int y = 0; y < res.getHeight(); y++)
                assertEquals(x + "," + y, src.get(x + rect[0], y + rect[1]), res.get(x, y));
        assertTrue(res.get(0, 0));
        // Column rect[2] is the added white column, so it is unset.
        assertFalse(res.get(rect[2], 0));
    }

    /** The text of the QR code in the bitmap. */
    static String decode(Bitmap bitmap) throws Exception {
        // The pixels are copied row by row with the bitmap width as stride, which is the layout
        // RGBLuminanceSource expects. If no code is found, the reader throws and the test fails.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
