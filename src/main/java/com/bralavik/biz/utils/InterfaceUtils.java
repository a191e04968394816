/*
 * Wraps the app's HTTP API, where every call first needs a device handshake that sends an
 * equipment code and stores the returned mid and auth_c in static fields. GetValues turns those
 * into the base parameters mid, app_t and sign, and Common_Query merges the caller's values on top
 * before fetching JSON from one of the URL endpoints. checkJSONObject maps each reply to a
 * ReturnValue and treats a flag of "0" as success. User_Info also copies its reply into the static
 * UserData fields and raises every UserData.Reload flag.
 */
package com.bralavik.biz.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import koc.common.utils.CommonUtils;
import koc.common.utils.HttpUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceUtils {

    /**
     * Endpoint addresses on one host, passed as the url argument of Common_Query; Response is
     * fetched directly by User_Equipment_Response, without the signed base parameters.
     */
    public final static class URL {
        public final static String Open = "http://api.bizservice.example/mobile/biz/open";
        public final static String Response = "http://api.bizservice.example/mobile/biz/response";
        public final static String User_Info = "http://api.bizservice.example/mobile/biz/user/info";
        public final static String User_Logout = "http://api.bizservice.example/mobile/biz/user/logout";
        public final static String User_Reset_Password = "http://api.bizservice.example/mobile/biz/user/reset_password";
        public final static String User_Bind_Store = "http://api.bizservice.example/mobile/biz/user/bind_store";
        public final static String User_Change_Phone = "http://api.bizservice.example/mobile/biz/user/change_phone";
        public final static String User_Bank_Trade_List = "http://api.bizservice.example/mobile/biz/user/bank_trade_list";
        public final static String User_Store_List = "http://api.bizservice.example/mobile/biz/user/store_list";
        public final static String User_Store_Info = "http://api.bizservice.example/mobile/biz/user/store_info";
        public final static String User_Employee_List = "http://api.bizservice.example/mobile/biz/employee/list";
        public final static String User_Employee_Info = "http://api.bizservice.example/mobile/biz/employee/info";
        public final static String Employee_Delete = "http://api.bizservice.example/mobile/biz/employee/delete";
        public final static String Employee_Edit = "http://api.bizservice.example/mobile/biz/employee/edit";
        public final static String Employee_Right = "http://api.bizservice.example/mobile/biz/employee/right";
        public final static String Employee_Photo = "http://api.bizservice.example/mobile/biz/employee/photo";
        public final static String Store_Info = "http://api.bizservice.example/mobile/biz/store/info";
        public final static String Store_Edit = "http://api.bizservice.example/mobile/biz/store/edit";
        public final static String Store_Service_Info = "http://api.bizservice.example/mobile/biz/store/service_info";
        public final static String Store_Service_List = "http://api.bizservice.example/mobile/biz/store/service_list";
        public final static String Store_Service_Edit = "http://api.bizservice.example/mobile/biz/store/service_edit";
        public final static String Store_Photo = "http://api.bizservice.example/mobile/biz/store/photo";
        public final static String Store_Photo_Delete = "http://api.bizservice.example/mobile/biz/store/photo_delete";
        public final static String Store_Photo_Main = "http://api.bizservice.example/mobile/biz/store/photo_main";
        public final static String Order_Order_List = "http://api.bizservice.example/mobile/biz/order/list";
        public final static String Order_Order_Info = "http://api.bizservice.example/mobile/biz/order/info";
        public final static String Order_User_OrderNews = "http://api.bizservice.example/mobile/biz/user/my_order";
        public final static String Order_User_OrderHistory = "http://api.bizservice.example/mobile/biz/user/my_order_list";
        public final static String Store_Member_List = "http://api.bizservice.example/mobile/biz/member/list";
        public final static String Store_Member_Info = "http://api.bizservice.example/mobile/biz/member/info";
        public final static String Store_Member_Order = "http://api.bizservice.example/mobile/biz/member/order_list";
        public final static String Store_Member_Brand = "http://api.bizservice.example/mobile/biz/member/brand_list";
        public final static String IM_Conversation_List = "http://api.bizservice.example/mobile/biz/im/conversation_list";
        public final static String IM_Conversation_Info="http://api.bizservice.example/mobile/biz/im/conversation_info";

        public final static String SendSMS = "http://api.bizservice.example/mobile/biz/sendsms";
        public final static String Update = "http://api.bizservice.example/mobile/biz/update";
    }


    /**
     * Returns null without a request when the network check or the handshake in GetValues fails,
     * and also when GetJson throws; checkJSONObject turns that null into error -9999. A null
     * listValue sends only the base parameters.
     */
    public static JSONObject Common_Query(Context oContext, String url, ContentValues listValue) {
        JSONObject returnJson = null;
        if (!CommonUtils.checkNetState(oContext)) return returnJson;
        ContentValues listParams = GetValues(oContext);
        if (listParams == null) return returnJson;
        if (listValue != null) {
            // Each caller value is copied as a string over the base parameters, so a caller key
            // named mid, app_t or sign replaces the signed value. If copying one entry throws, it
            // is logged and skipped and the request still goes out without it.
            for (Iterator<Map.Entry<String, Object>> j = listValue.valueSet().iterator(); j.hasNext(); ) {
                Map.Entry<String, Object> entry = j.next();
                String strKey = entry.getKey();
                try {
                    listParams.put(strKey, listValue.getAsString(strKey));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            returnJson = HttpUtils.GetJson(url, -1, -1, listParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnJson;
    }

    /**
     * Sends the device and app details held in UserData.Current; a field never filled goes out at
     * its default, e.g. -1 for lon and lat. Only flag and msg of the reply are read.
     */
    public static ReturnValue User_Equipment_Open(Context oContext) {
        ContentValues listValue = new ContentValues();
        listValue.put("equ_n", UserData.Current.Equipment_Name);
        listValue.put("s_h", UserData.Current.Screen_Height);
        listValue.put("s_w", UserData.Current.Screen_Width);
        listValue.put("os_v", UserData.Current.OS_Version);
        listValue.put("app_v", UserData.Current.APP_Version);
        listValue.put("app_vc", UserData.Current.APP_VersionCode);
        listValue.put("lon", UserData.Current.Location_City_Longitude);
        listValue.put("lat", UserData.Current.Location_City_Latitude);
        JSONObject jsonValue = Common_Query(oContext, URL.Open, listValue);
        return checkJSONObject(jsonValue);
    }

    /**
     * On any error UserData is left untouched and the ReturnValue from checkJSONObject is returned
     * as is.
     */
    public static ReturnValue User_Info(Context oContext) {
        JSONObject jsonValue = Common_Query(oContext, URL.User_Info, null);
        ReturnValue RV = checkJSONObject(jsonValue);
        if (!RV.HasError) {
            JSONObject data = jsonValue.optJSONObject("data");
            // A reply with flag "0" but no data object still fails, with code "-100" and a fixed
            // message.
            if (data == null) {
                RV.HasError = true;
                RV.ErrorCode = "-100";
                RV.Message = "数据格式出错，请与管理员联系";
                return RV;
            }
            // Missing IDs fall back to -1, the UserData default, so the Login test below fails for
            // them.
            UserData.Merchant_ID = data.optInt("Merchant_ID", -1);
            UserData.Employee_ID = data.optInt("Employee_ID", -1);
            UserData.Store_ID = data.optInt("Store_ID", -1);
            UserData.Store_Name = data.optString("Store_Name");
            UserData.RealName = data.optString("RealName");
            UserData.Employee_Phone = data.optString("Employee_Phone");
            UserData.Merchant_Phone = data.optString("Merchant_Phone");
            UserData.IsMaster = data.optInt("IsMaster") == 1;
            UserData.RightCode = data.optString("RightCode");
            UserData.Company = data.optString("Company");
            UserData.Province_ID = data.optInt("Province_ID", -1);
            UserData.Province_Name = data.optString("Province_Name");
            UserData.City_ID = data.optInt("City_ID", -1);
            UserData.City_Name = data.optString("City_Name");
            UserData.County_ID = data.optInt("County_ID", -1);
            UserData.County_Name = data.optString("County_Name");
            UserData.Bank_Amt = data.optDouble("Bank_Amt");
            UserData.Left_Amt = data.optDouble("Left_Amt");
            UserData.Left_Count = data.optInt("Left_Count", 0);
            UserData.Member_Count = data.optInt("Member_Count", 0);
            UserData.Member_New = data.optInt("Member_New", 0);
            UserData.Member_Pay = data.optInt("Member_Pay", 0);
            // Signed in only when both IDs are positive, e.g. Merchant_ID 12 with Employee_ID -1
            // gives false.
            UserData.Login = UserData.Merchant_ID > 0 && UserData.Employee_ID > 0;
            JSONArray RightCodeList = data.optJSONArray("RightCodeList");
            // Each entry sets one of five right flags when its RightCode matches; other codes are
            // ignored, and a flag whose code is absent from the list keeps whatever value it had
            // before.
            for (int i = 0; RightCodeList != null && i < RightCodeList.length(); i++) {
                JSONObject jsonRightCode = RightCodeList.optJSONObject(i);
                switch (jsonRightCode.optString("RightCode")) {
                    case "[Store]01":
                        UserData.IsSTORE01 = jsonRightCode.optInt("HasRight") == 1;
                        break;
                    case "[Store]02":
                        UserData.IsSTORE02 = jsonRightCode.optInt("HasRight") == 1;
                        break;
                    case "[Store]03":
                        UserData.IsSTORE03 = jsonRightCode.optInt("HasRight") == 1;
                        break;
                    case "[Order]01":
                        UserData.IsORDER01 = jsonRightCode.optInt("HasRight") == 1;
                        break;
                    case "[User]01":
                        UserData.IsUSER01 = jsonRightCode.optInt("HasRight") == 1;
                        break;
                }
            }
            // Runs only on success and only after every field above is written, so each Reload
            // flag is raised against the new user data.
            UserData.Reload.ResetAll();
        }
        return RV;
    }

    /**
     * A null reply becomes code "-9999", the only case that sets ErrorInt. Otherwise a flag of "0"
     * leaves the ReturnValue as constructed, and any other flag, including a missing one read as
     * "", is copied to ErrorCode with msg as Message.
     */
    public static ReturnValue checkJSONObject(JSONObject jsonValue) {
        ReturnValue returnValue = new ReturnValue();
        if (jsonValue == null) {
            returnValue.HasError = true;
            returnValue.ErrorInt = -9999;
            returnValue.ErrorCode = "-9999";
            returnValue.Message = "当前网络状况不好，请稍后重试";
        } else {
            if (jsonValue.optString("flag").equals("0")) {
            } else {
                returnValue.HasError = true;
                returnValue.ErrorCode = jsonValue.optString("flag");
                returnValue.Message = jsonValue.optString("msg");
            }
        }
        return returnValue;
    }

    /**
     * True while a handshake request is under way; other calls poll it before starting their own.
     */
    private static boolean boolEquipmentResponse = false;
    /**
     * True once a handshake has succeeded; cleared again by any later failed attempt.
     */
    private static boolean boolEquipmentResponseComplete = false;

    /**
     * Returns true at once when an earlier success stored a positive mid. A mid of 0 from the
     * server does not pass that test, so the handshake is repeated on the next call.
     */
    public static synchronized boolean User_Equipment_Response(Context mContext) {
        if (intMobile_ID > 0 && boolEquipmentResponseComplete) return true;
        if (boolEquipmentResponse) {
            // Polls every 100 ms for at most 5000 ms, i.e. 50 checks; if the flag is still set
            // after that, it is cleared and this call starts its own request.
            int intWait = 0;
            int intWaitLimit = 5000;
            while (boolEquipmentResponse && intWait < intWaitLimit) {
                intWait += 100;
                SystemClock.sleep(100);
            }
            if (!boolEquipmentResponse && boolEquipmentResponseComplete) return true;
            if (boolEquipmentResponse) {
                boolEquipmentResponse = false;
            }
        }
        // Set before the request and cleared on every exit path below.
        boolEquipmentResponse = true;
        if (!CommonUtils.checkNetState(mContext)) {
            boolEquipmentResponse = false;
            boolEquipmentResponseComplete = false;
            return false;
        }
        ContentValues listValue = new ContentValues();
        listValue.put("equ_c", Get_EquipmentCode(mContext));
        listValue.put("equ_t", 1);
        listValue.put("app_t", 120);
        JSONObject jsonRetValue = HttpUtils.GetJson(URL.Response, 5, 3, listValue);
        ReturnValue RV = checkJSONObject(jsonRetValue);
        if (RV.HasError) {
            boolEquipmentResponse = false;
            boolEquipmentResponseComplete = false;
            return false;
        }
        // Stored only after a flag of "0"; a missing mid reads as 0 and a missing auth_c as an
        // empty string.
        intMobile_ID = jsonRetValue.optInt("mid");
        strAuth_Code = jsonRetValue.optString("auth_c");
        boolEquipmentResponse = false;
        boolEquipmentResponseComplete = true;
        return true;
    }

    /**
     * Returns one code per installation: the cached value, then the "identity" preference, and
     * only when both are empty a new code from the device ID, ANDROID_ID or a random UUID, saved
     * under "identity" for later starts.
     */
    private static String Get_EquipmentCode(Context mContext) {
        if (strEquipment_Code != null) return strEquipment_Code;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        strEquipment_Code = preferences.getString("identity", null);
        if (strEquipment_Code == null || strEquipment_Code.equalsIgnoreCase("")) {
            TelephonyManager oTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
            try {
                // The device ID is preferred, with ANDROID_ID when it is null; if either read
                // throws, the code becomes empty and the UUID branch below takes over.
                strEquipment_Code = oTelephonyManager.getDeviceId() != null ? oTelephonyManager.getDeviceId() : Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
                strEquipment_Code = "";
            }
            // an id made of one repeated digit (e.g. 000000) is not usable, fall back to a random UUID
            Pattern pattern = Pattern.compile("^(\\d)\\1+$");
            // The pattern needs at least two characters, so "000000" or "11" is replaced while a
            // single "7" is kept.
            Matcher match = pattern.matcher(strEquipment_Code);
            if (strEquipment_Code.equalsIgnoreCase("") || match.find()) {
                strEquipment_Code = UUID.randomUUID().toString();
            }
            // commit writes synchronously, so the code is stored before it is used in a signature.
            preferences.edit().putString("identity", strEquipment_Code).commit();
        }
        return strEquipment_Code;
    }

    /**
     * Cache for Get_EquipmentCode, null until its first call; GetValues reads it after a
     * successful handshake has filled it.
     */
    public static String strEquipment_Code = null;
    /**
     * Server-assigned id from the handshake; -1 until one succeeds.
     */
    private static int intMobile_ID = -1;
    private static String strAuth_Code = null;

    /**
     * Returns null when the handshake fails, which makes Common_Query skip its request. The base
     * parameters are the stored mid, the same app_t the handshake sends, and sign, the MD5 of
     * equipment code and auth code joined by "|".
     */
    private static ContentValues GetValues(Context oContext) {
        if (!User_Equipment_Response(oContext)) {
            return null;
        }
        ContentValues listValue = new ContentValues();
        listValue.put("mid", intMobile_ID);
        listValue.put("app_t", 120);
        listValue.put("sign", CommonUtils.MD5(strEquipment_Code + "|" + strAuth_Code));
        return listValue;
    }
}
