/*
 * Holds process-wide sign-in state as static fields: User_Info fills the top-level merchant,
 * employee, store and right fields, User_Equipment_Open reads the device details in Current, and
 * Reload keeps one reload flag per screen. ResetAll raises every reload flag and ResetUserData
 * returns the sign-in fields to their defaults.
 */
package com.bralavik.biz.utils;

import koc.common.utils.FileUtils;

import org.json.JSONObject;

public class UserData {
    /**
     * True only after User_Info receives a positive Merchant_ID and Employee_ID; ResetUserData
     * sets it back to false.
     */
    public static boolean Login = false;
    public static int Merchant_ID = -1;
    public static int Employee_ID = -1;
    public static String Store_Name = "";
    public static int Store_ID = -1;
    public static String RealName = "";
    public static String Employee_Phone = "";
    public static String Merchant_Phone = "";
    public static boolean IsMaster = false;
    /**
     * Right flags set from RightCodeList entries [User]01, [Order]01 and [Store]01 to 03 when
     * HasRight is 1.
     */
    public static boolean IsUSER01 = false;
    public static boolean IsORDER01 = false;
    public static boolean IsSTORE01 = false;
    public static boolean IsSTORE02 = false;
    public static boolean IsSTORE03 = false;
    public static String RightCode = "";
    public static String Company = "";
    public static int Province_ID = -1;
    public static String Province_Name = "";
    public static int City_ID = -1;
    public static String City_Name = "";
    public static int County_ID = -1;
    public static String County_Name = "";
    public static double Bank_Amt = 0.0;
    public static double Left_Amt = 0.0;
    /**
     * Latitude, Longitude and UmengMessage are outside ResetUserData, so they keep their values
     * across it.
     */
    public static double Latitude = -1;
    public static double Longitude = -1;
    public static int Left_Count = 0;
    public static int Member_Count = 0;
    public static int Member_New = 0;
    public static int Member_Pay = 0;
    public static String UmengMessage = "";

    public static class Current {
        public static int Main_PageIndex = 2;
        public static String Equipment_Name = "";
        public static String APP_Version = "";
        public static int APP_VersionCode = -1;
        public static String OS_Version = "";
        public static int Screen_Width = 0;
        public static int Screen_Height = 0;
        /**
         * Sent as lon and lat by User_Equipment_Open; -1 goes out when no location was set.
         */
        public static double Location_City_Latitude = -1;
        public static double Location_City_Longitude = -1;
        /**
         * Lazily read cache of the maintenance file; null until first requested.
         */
        private static JSONObject Maintenance_InfoData = null;

                /**
                 * Reads the file once and keeps the object; if the read gives null, the next call
                 * reads again.
                 */
                public static JSONObject Maintenance_InfoData_Get(){
                    if(Maintenance_InfoData==null){
                        Maintenance_InfoData = FileUtils.readFile_JSONObject(CommonEnum.PATH.Maintenance_InfoData);
                    }
                    return Maintenance_InfoData;
                }

        /**
         * Looks an entry up by the ID as a decimal string key, e.g. 42 becomes "42"; returns null
         * when the key is absent.
         */
        public static JSONObject Maintenance_InfoData_GetItem(int MaintenanceID){
            return Maintenance_InfoData_Get().optJSONObject(String.valueOf(MaintenanceID));
        }
    }

    /**
     * Every flag starts true and ResetAll sets all 17 back to true, so a flag added here must also
     * be added to ResetAll to be reset.
     */
    public static class Reload {
        public static boolean Fragment_Main_Home = true;
        public static boolean Fragment_Main_User = true;
        public static boolean Fragment_Main_Member = true;
        public static boolean Fragment_Main_Store = true;
        public static boolean Activity_Main = true;
        public static boolean Activity_OrderList = true;
        public static boolean Activity_OrderInfo = true;
        public static boolean Activity_OrderStoreList=true;
        public static boolean Activity_OrderStoreInfo=true;
        public static boolean Activity_Concersation = true;
        public static boolean Activity_EmployeeList = true;
        public static boolean Activity_EmployeeInfo = true;
        public static boolean Activity_MemberInfo = true;
        public static boolean Activity_MemberOrder = true;
        public static boolean Activity_MemberList = true;
        public static boolean Activity_ServiceSet = true;
        public static boolean Activity_StoreInfo = true;


        public static void ResetAll() {
            Fragment_Main_User = true;
            Fragment_Main_Home = true;
            Fragment_Main_Member = true;
            Fragment_Main_Store=true;
            Activity_Concersation = true;
            Activity_Main = true;
            Activity_OrderList = true;
            Activity_OrderInfo = true;
            Activity_OrderStoreList=true;
            Activity_OrderStoreInfo=true;
            Activity_EmployeeList = true;
            Activity_EmployeeInfo = true;
            Activity_MemberInfo = true;
            Activity_MemberOrder = true;
            Activity_MemberList = true;
            Activity_ServiceSet = true;
            Activity_StoreInfo = true;

        }

        /**
         * Restores the sign-in fields of the outer class to their declared defaults, leaving
         * Current, the Reload flags, Latitude, Longitude and UmengMessage as they are; the
         * handshake state in InterfaceUtils is also untouched.
         */
        public static void ResetUserData() {
            Login = false;
            Merchant_ID = -1;
            Employee_ID = -1;
            Store_ID = -1;
            Store_Name = "";
            RealName = "";
            Employee_Phone = "";
            Merchant_Phone = "";
            IsMaster = false;
            IsUSER01 = false;
            IsORDER01 = false;
            IsSTORE01 = false;
            IsSTORE02 = false;
            IsSTORE03 = false;
            RightCode = "";
            Company = "";
            Province_ID = -1;
            Province_Name = "";
            City_ID = -1;
            City_Name = "";
            County_ID = -1;
            County_Name = "";
            Bank_Amt = 0;
            Left_Amt = 0;
            Left_Count = 0;
            Member_Count = 0;
            Member_New = 0;
            Member_Pay = 0;
        }
    }
}
