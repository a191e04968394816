/*
 * Shows a store's order dashboard: a list of new orders, today's and yesterday's income totals,
 * and a list of per-day order summaries. Resume, visibility changes, a header search and
 * pull-to-refresh all call PageInit, which only proceeds when the shared flag
 * UserData.Reload.Activity_OrderStoreList is set. It then clears that flag, replaces both lists,
 * resets the paging counters and starts PageDataNews. PageDataNews fetches the summary, fills the
 * new-order list and income labels, and on success chains into PageDataHistory, which fetches one
 * page of day records and appends it. The two adapters read the shared lists, and row clicks route
 * through the tags each adapter sets.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.FragmentBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.PullToRefreshUtils;
import com.bralavik.biz.utils.UserData;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.DateUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_order)
public class Fragment_Main_Order extends FragmentBase {

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public Fragment_Main_Order() {}

    /**
     * AndroidAnnotations injects these views; where no id is given, the field name is matched to
     * the view id.
     */
    @ViewById(R.id.mHeader) Module_Header mHeader;
    @ViewById    PtrFrameLayout ptrPullToRefresh;
    @ViewById    ListView mlvOrderList, mlvOrderHistory;
    @ViewById    TextView txtHeaderStoreName, txtOrderHistoryAmt, txtOrderHistorySum;
    @ViewById    TextView txtOrderNewsAmt, txtOrderNewsSum;

    @ViewById(R.id.linStoreOrder)    View linStoreOrder;
    @ViewById(R.id.linNewOrder)    View linNewOrder;

    /**
     * All of these title and total views open the full order list, with no day selected.
     */
    @Click({R.id.linHistoryTitle, R.id.linHistorySubTitle, R.id.txtOrderHistoryAmt,
            R.id.linHistoryAmt, R.id.linHistorySum})
    void ToMoreOrder_OnClick() {
        APPUtils.OrderList_To(thisActivity);
    }

    @Click(R.id.txtHeaderStoreName)
    void ReplaceStore() {
        APPUtils.Dialog_ReplaceStore_To(thisActivity);
    }

    /**
     * Setting the reload flag before PageInit is what lets a search run even though a load already
     * happened; without it PageInit returns at its flag check.
     */
    @Click(R.id.btnHeaderSearch)
    void HeaderSearch_OnClick() {
        // toggleSoftInput flips the keyboard state, so this hides the keyboard when it is shown
        // from the search box.
        InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mHeader.txtHeader_Search_Value.clearFocus();
        strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();

        UserData.Reload.Activity_OrderStoreList = true;
        PageInit();
    }

    /* ---------- Page Init ---------- */

    private boolean           boolPageLoadingNews = false, boolPageEnd = false;
    /**
     * P_Get, P_Total and P_MaxCode are echoed back to the history service; P_Get is true only
     * until the first successful page, after which the server's total and max code are stored.
     */
    private boolean           P_Get = true;
    private int               P_Current = 0, P_Total = 0, P_MaxCode = 0;
    /**
     * Page size: a request's start index is P_Current * 15, so after one loaded page the next
     * would start at 15.
     */
    private int               iDisplayLength = 15;
    /**
     * strStart, strEnd and strKeyword go out with every history request; only strKeyword is
     * filled, from the search box.
     */
    private String            strStart = "", strEnd = "", strKeyword = "";

    /**
     * These stay null until the first PageInit; both adapters' getCount treat null as zero rows.
     */
    private JSONObject        mOrderAmt;
    private JSONArray         mOrderStoreListNews, mOrderStoreListHistory;

    @AfterViews
    void initView() {
        Init(mHeader);

        // The adapters can be attached before any data exists because getCount returns 0 while the
        // lists are null.
        mlvOrderList.setAdapter(OrderList_Adapter);
        mlvOrderHistory.setAdapter(OrderHistory_Adapter);

        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
        // A pull starts only when the content is scrolled to its top, as PtrDefaultHandler checks.
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                UserData.Reload.Activity_OrderStoreList = true;
                PageInit();

                // The refresh header is hidden after one second whether or not the requests have
                // finished; the header loading indicator covers the rest.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });

        // Arms the reload flag so the onResume that follows view setup performs the first load.
        UserData.Reload.Activity_OrderStoreList = true;
    }

    /**
     * Each call is a no-op unless the user has rights, the network is up and the reload flag is
     * set. Clearing the flag first means repeated resume or visibility calls do nothing until
     * something sets it again.
     */
    private void PageInit() {
        if(!APPUtils.RightCode_Check(thisActivity))        return;
        if(!APPUtils.Network_Check(thisContext))           return;

        if(!UserData.Reload.Activity_OrderStoreList)       return;
        UserData.Reload.Activity_OrderStoreList = false;

        txtHeaderStoreName.setText(UserData.Store_Name);

        // New objects are created instead of emptying the old ones; the reference change is what a
        // pending history callback compares against.
        mOrderAmt                       = new JSONObject();
        mOrderStoreListNews             = new JSONArray();

        P_Get                           = true;
        P_Current                       = 0;
        P_Total                         = 0;
        P_MaxCode                       = 0;

        boolPageEnd                     = false;
        mOrderStoreListHistory          = new JSONArray();
        // Notifying now shows both lists empty right away, before the requests return.
        OrderList_Adapter.notifyDataSetChanged();
        OrderHistory_Adapter.notifyDataSetChanged();

        PageDataNews();
    }

    /**
     * Refused while a load is running, so a PageInit during a load resets the data without
     * starting a second request; the pending history callback then restarts the load.
     */
    private void PageDataNews() {
        if(boolPageEnd)             return;
        if(boolPageLoadingNews)     return;

        boolPageLoadingNews = true;

        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                mHeader.Loading_Show();
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                // The summary request sends no parameters and returns the new orders plus the
                // income figures.
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.shop-api.example/mobile/biz/user/my_order", params);

                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if(retValue.HasError)  return retValue;

                jsonValue = jsonValue.optJSONObject("data");
                retValue.ReturnObject = jsonValue;

                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // On error the loader is hidden and the loading flag cleared here, because
                // PageDataHistory, which normally does both, is not reached.
                if(pCallbackValue.HasError) {
                    mHeader.Loading_Hide();
                    boolPageLoadingNews = false;
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    return;
                }

                // New orders are appended to the list PageInit just replaced, so the list holds
                // only this response's orders.
                JSONArray jsonValue = ((JSONObject)pCallbackValue.ReturnObject).optJSONArray("Order_List");
                for(int i = 0; i < jsonValue.length(); i++) {
                    mOrderStoreListNews.put(jsonValue.optJSONObject(i));
                }
                linNewOrder.setVisibility(View.VISIBLE);
                OrderList_Adapter.notifyDataSetChanged();
                APPUtils.setListViewHeight(mlvOrderList);

                if(mOrderStoreListNews.length() == 0) {
                    CommonUtils.showToask(thisActivity, "您没有服务订单");
                }

                // Income holds Today and Yesterday objects, each with Income_Amt and Order_Count;
                // "0.00" formats 12.5 as "12.50" and 0 as "0.00".
                mOrderAmt = ((JSONObject)pCallbackValue.ReturnObject).optJSONObject("Income");

                txtOrderNewsAmt.setText("" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Today").optDouble("Income_Amt")));
                txtOrderNewsSum.setText( "订单：" + mOrderAmt.optJSONObject("Today").optString("Order_Count")  + " 笔");
                txtOrderHistoryAmt.setText( "￥" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Yesterday").optDouble("Income_Amt")));
                txtOrderHistorySum.setText(   "订单:" + mOrderAmt.optJSONObject("Yesterday").optString("Order_Count")  + "笔");

                // The history is chained only after a successful summary, so the loader and
                // loading flag stay on until the history callback.
                PageDataHistory();
            }
        });

    }

    /**
     * On the first call after PageInit it sends P_Get true, P_Total 0, P_MaxCode 0, iDisplayStart
     * 0 and iDisplayLength 15. On success the response's data object supplies iTotalRecords and
     * sMaxCode for the next request, and aaData holds the day rows.
     */
    private void PageDataHistory() {
        // The list these days belong to; a search or refresh meanwhile replaces it.
        final JSONArray mPageList = mOrderStoreListHistory;
        // Nothing to do up front: PageDataNews already showed the loader.
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {

            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                params.put("P_Get",             P_Get);
                params.put("P_Total",           P_Total);
                params.put("P_MaxCode",         P_MaxCode);

                params.put("iDisplayStart",     P_Current * iDisplayLength);
                params.put("iDisplayLength",    iDisplayLength);
                params.put("keyword",           strKeyword);
                params.put("start",             strStart);
                params.put("end",               strEnd);
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.shop-api.example/mobile/biz/user/my_order_list", params);

                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if(retValue.HasError)  return retValue;

                jsonValue = jsonValue.optJSONObject("data");

                // Paging state is updated only when the response has no error, so a failed page
                // leaves the counters for a retry.
                P_Get           = false;
                P_Total         = jsonValue.optInt("iTotalRecords");
                P_MaxCode       = jsonValue.optInt("sMaxCode");
                retValue.ReturnObject = jsonValue.optJSONArray("aaData");

                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // The loader and loading flag are released before the stale check, so the PageInit
                // below is not refused by PageDataNews's guard.
                mHeader.Loading_Hide();
                boolPageLoadingNews = false;

                // A search or refresh started while the days loaded: drop them and load it anew.
                if(mPageList != mOrderStoreListHistory) {
                    UserData.Reload.Activity_OrderStoreList = true;
                    PageInit();
                    return;
                }

                if(pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    return;
                }

                // P_Current counts successfully loaded pages and feeds the next iDisplayStart.
                P_Current++;
                JSONArray jsonValue = (JSONArray)pCallbackValue.ReturnObject;
                for(int i = 0; i < jsonValue.length(); i++) {
                    mOrderStoreListHistory.put(jsonValue.optJSONObject(i));
                }
                if(mOrderStoreListHistory.length() == 0) {
                    CommonUtils.showToask(thisActivity, "您没有历史服务订单");
                }

                // The history section is shown even when empty, together with the toast above.
                linStoreOrder.setVisibility(View.VISIBLE);

                OrderHistory_Adapter.notifyDataSetChanged();

                APPUtils.setListViewHeight(mlvOrderHistory);
            }
        });

    }

    /* ---------- ListView Adapter ---------- */
    private BaseAdapter OrderList_Adapter = new BaseAdapter() {
        // Serves the new-order rows from mOrderStoreListNews, which PageDataNews fills.
        @Override
        public int getCount() {
            return mOrderStoreListNews == null ? 0 : mOrderStoreListNews.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mOrderStoreListNews.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Views are inflated once and their children cached in a ViewHolder stored as the row's
        // tag. The click listener is attached only at creation, while the per-order tag is
        // refreshed on every bind.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject mOrderStoreInfo  = getItem(position);

            class ViewHolder {
                View linOrderToInfo;
                TextView txtOrderDate, txtTypeAndCarName;
                TextView txtStoreName, txtOrderPhone, txtOrderLicense, txtOrderAmt;
            }
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(thisContext);
                convertView = inflater.inflate(R.layout.main_order_listview_orderlist, null);

                holder.linOrderToInfo = convertView.findViewById(R.id.ItemOrderToInfo);
                holder.linOrderToInfo.setOnClickListener(ToOrderStoreInfo_OnClick);

                holder.txtOrderDate = ((TextView) convertView.findViewById(R.id.txtOrderDate));
                holder.txtStoreName = ((TextView) convertView.findViewById(R.id.txtStoreName));
                holder.txtOrderPhone = ((TextView) convertView.findViewById(R.id.txtOrderPhone));
                holder.txtOrderLicense = ((TextView) convertView.findViewById(R.id.txtOrderLicense));
                holder.txtOrderAmt = ((TextView) convertView.findViewById(R.id.txtOrderAmt));

                holder.txtTypeAndCarName = ((TextView) convertView.findViewById(R.id.txtTypeAndCarName));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtTypeAndCarName.setText(mOrderStoreInfo.optString("") + mOrderStoreInfo.optString("Title"));

            // After formatting as "yyyy-MM-dd HH:mm", substring(5) drops the year and its dash,
            // leaving "MM-dd HH:mm".
            String Create_Date = DateUtils.TransformDate(mOrderStoreInfo.optString("Create_Date"), "yyyy-MM-dd HH:mm");
            holder.txtOrderDate.setText(Create_Date.substring(5));

            holder.txtStoreName.setText(mOrderStoreInfo.optString("Store_Name"));
            holder.txtOrderPhone.setText(APPUtils.HidePhone(mOrderStoreInfo.optString("Phone")));

            holder.txtOrderAmt.setText("￥" + mOrderStoreInfo.optString("Income_Amt"));

            // The licence is hidden only for Car_ID below -1; a missing Car_ID reads as 0 and
            // still shows it.
            if (mOrderStoreInfo.optInt("Car_ID") < -1) {
                holder.txtOrderLicense.setVisibility(View.GONE);
            } else {
                holder.txtOrderLicense.setVisibility(View.VISIBLE);
                holder.txtOrderLicense.setText(mOrderStoreInfo.optString("License"));
            }

            // The tag encodes the order and its grade, for example Order_ID 88 with Service_Grade
            // 1 gives "88/1". Any other grade, including a missing one, gives "88/0".
            // ToOrderStoreInfo_OnClick splits it back.
            if (mOrderStoreInfo.optInt("Service_Grade") == 1) {
                holder.linOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/1");
            } else {
                holder.linOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/0");
            }

            return convertView;
        }
    };

    /**
     * Serves one row per report day from mOrderStoreListHistory, with the same ViewHolder reuse as
     * the new-order adapter.
     */
    private BaseAdapter OrderHistory_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mOrderStoreListHistory == null ? 0 : mOrderStoreListHistory.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mOrderStoreListHistory.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject mValue  = getItem(position);

            class ViewHolder {
                View linOrderToContent;
                TextView txtOrderAmt, txtOrderSum, txtOrderDay, txtOrderMonth;
            }
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(thisContext);
                convertView = inflater.inflate(R.layout.main_order_listview_orderhistory, null);

                holder.txtOrderAmt          = ((TextView)convertView.findViewById(R.id.txtOrderAmt));
                holder.txtOrderSum          = ((TextView)convertView.findViewById(R.id.txtOrderSum));
                holder.txtOrderDay          = ((TextView)convertView.findViewById(R.id.txtOrderDay));
                holder.txtOrderMonth        = ((TextView)convertView.findViewById(R.id.txtOrderMonth));

                holder.linOrderToContent    = convertView.findViewById(R.id.linOrderToContent);
                holder.linOrderToContent.setOnClickListener(OrderListTo_OnClick);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads ReportDay_Text by character position in a "yyyy-MM-dd" layout: indexes 8–9 are
            // the day and 5–6 the month.
            char[] strDate = mValue.optString("ReportDay_Text").toCharArray();

            holder.txtOrderDay.setText(strDate[8] + "" + strDate[9]);
            // A leading zero in the month is dropped, so month "07" shows as "/ 7月" while "12"
            // stays "/ 12月".
            holder.txtOrderMonth.setText("/ " + (strDate[5]=='0' ? "" : strDate[5]) + "" + strDate[6] + "月");

            // optDouble is concatenated as a double, so 120 shows as "120.0 元".
            holder.txtOrderAmt.setText(mValue.optDouble("Total_Amt") + " 元");
            holder.txtOrderSum.setText(
                    mValue.optInt("Order_Count") + "单 [ 保养:" + mValue.optInt("Order_Maintenance_Count")
                          + "单 / 服务:" + mValue.optInt("Order_Service_Count") + "单 ]");

            // The raw ReportDay value becomes the tag that OrderListTo_OnClick passes on to open
            // that day's orders.
            holder.linOrderToContent.setTag(mValue.optString("ReportDay"));

            return convertView;
        }
    };

    /* ---------- OnClick Method ---------- */
    private View.OnClickListener OrderListTo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            APPUtils.OrderList_To(thisActivity, (String)v.getTag());
        }
    };

    /**
     * Decodes the "OrderID/grade" tag set by OrderList_Adapter. "/0" opens the store order screen
     * and any other grade opens the order screen; for example "88/1" calls OrderInfo_To with "88".
     */
    public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strOrderID = (v.getTag() == null) ? "" : v.getTag().toString();

            // ***** 參數判別 *****
            if (strOrderID.equals(""))    return;

            String[] split = strOrderID.trim().split("/");

            if (split[1].equals("0")) {
                APPUtils.OrderStoreInfo_To(thisActivity, split[0]);
            } else {
                APPUtils.OrderInfo_To(thisActivity, split[0]);
            }
        }
    };

    /* ---------- Other Method ---------- */
    @Override
    public void onResume() {
        // PageInit after super.onResume reloads only if the reload flag has been set since the
        // last load.
        super.onResume();

        PageInit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs on both hide and show; PageInit's flag check keeps either from reloading unless a
        // reload was requested.
        super.onHiddenChanged(hidden);

        PageInit();
    }

}
