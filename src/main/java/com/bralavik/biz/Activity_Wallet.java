/*
 * Shows a store's wallet trade history in a list, fetched page by page from the bank_trade_list
 * service. initView reads the optional StartDay and EndDay extras, sets the shared
 * UserData.Reload.Activity_OrderList flag and binds the adapter. onResume then calls PageInit,
 * which resets the paging state and the list only while that flag is set, and PageData issues one
 * asynchronous query. The callback appends the returned rows to mWalletList, which the adapter
 * reads directly, and then resizes the list view. The reload flag, boolPageLoading and boolPageEnd
 * together keep at most one request running and stop further requests after a short page.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保养版钱包
 */
@EActivity(R.layout.walletinfo)
public class Activity_Wallet extends ActivityBase {

    // 页面设置
    private boolean boolPageLoading = false;
    /**
     * Set once a page returns fewer than iDisplayLength rows; PageData then sends no more requests
     * until PageInit clears it.
     */
    private boolean boolPageEnd = false;

    // Param
    private boolean P_Get = true;
    /**
     * Counts the pages loaded. The request offset is P_Current * iDisplayLength, so with 10 rows
     * per page the second request starts at row 10.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    /**
     * Page size sent with each request, and also the threshold that decides boolPageEnd.
     */
    private int iDisplayLength = 10;
    private String strKeyword = "";
    private String strOrderStatus = "";
    private String strStart = "";
    private String strEnd = "";
    /**
     * Set only in PageInit, to type 50 and flag -1, and sent unchanged with every page.
     */
    private int trade_type;
    private int trade_flag;

    @AnimationRes(R.anim.push_right_in)
    Animation anMakeIn;
    @AnimationRes(R.anim.push_right_out)
    Animation anMakeOut;

    @ViewById
    View vFilterContent;
    @ViewById
    View vFilterMark;
    @ViewById
    TextView txtStartTime;
    @ViewById
    TextView txtEndTime;
    @ViewById
    ListView lvList;
    @ViewById
    EditText etMemberPhone;
    @ViewById
    EditText etMemberLicense;

    private JSONArray mWalletList;
    /**
     * Reads mWalletList directly, so rows appended by the load callback appear once
     * notifyDataSetChanged is called.
     */
    private BaseAdapter WalletList_Adapter = new BaseAdapter() {
        public int getCount() {
            return mWalletList == null ? 0 : mWalletList.length();
        }

        public JSONObject getItem(int position) {

            return mWalletList.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final JSONObject mOrderStoreInfo = getItem(position);

            // Recycles rows: a new row is inflated and its four text views are cached in a
            // ViewHolder tag, while a reused row takes them back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext)
                        .inflate(R.layout.wallet_listview, null);

                holder.txtWalletDate = (TextView) convertView.findViewById(R.id.txtWalletDate);
                holder.txtWalletType = (TextView) convertView.findViewById(R.id.txtWalletType);
                holder.txtWalletAmt = (TextView) convertView.findViewById(R.id.txtWalletAmt);
                holder.txtWalletSurplus = (TextView) convertView.findViewById(R.id.txtWalletSurplus);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtWalletDate.setText(mOrderStoreInfo.optString("ReportDay"));
            // Maps the numeric trade type to a label: 15 is withdrawal, 50 is maintenance order
            // settlement and 51 is service order settlement.
            switch (mOrderStoreInfo.optInt("Trade_Type")){
                case 15:
                    holder.txtWalletType.setText("提现");
                    break;
                case 50:
                    holder.txtWalletType.setText("保养订单结算");
                    break;
                case 51:
                    holder.txtWalletType.setText("服务订单结算");
                    break;
            }
            // Trade_Amt and Bank_Amt are shown as the server sends them, after a yuan sign; a
            // missing key shows the sign alone, because optString returns an empty string.
            holder.txtWalletAmt.setText("￥" + mOrderStoreInfo.optString("Trade_Amt"));
            holder.txtWalletSurplus.setText("￥" + mOrderStoreInfo.optString("Bank_Amt"));


            return convertView;
        }

        class ViewHolder {
            TextView txtWalletDate;
            TextView txtWalletType;
            TextView txtWalletAmt;
            TextView txtWalletSurplus;
        }
    };

    @AfterViews
    void initView() {
        this.Init();

        // Missing extras become empty strings, so start and end are always sent as strings in the
        // query.
        strStart = getIntent().getStringExtra("StartDay");
        strEnd = getIntent().getStringExtra("EndDay");
        strStart = strStart == null ? "" : strStart;
        strEnd = strEnd == null ? "" : strEnd;

        // Setting the shared flag here is what makes the first onResume run a full load.
        UserData.Reload.Activity_OrderList = true;

        // lvWallet is looked up by id rather than injected, and the load callback resizes this
        // view after each page.
        lvWallet = (ListView) findViewById(R.id.lvWallet);
        lvWallet.setAdapter(WalletList_Adapter);
    }

    /**
     * 保养版钱包 page init
     */
    private void PageInit() {
        // Page Init
        if (!APPUtils.RightCode_Check(thisActivity) || !APPUtils.Network_Check(thisContext)) {
            return;
        }
        // Without the reload flag the loaded rows stay as they are.
        if (!UserData.Reload.Activity_OrderList) {
            return;
        }
        // Resets paging to the first page and starts a new, empty list, so a reload replaces the
        // earlier rows instead of appending to them.
        P_Get = true;
        P_Current = 0;
        P_Total = 0;
        P_MaxCode = 0;
        trade_flag = -1;
        trade_type = 50;
        boolPageEnd = false;
        mWalletList = new JSONArray();

        PageData();
    }

    /**
     * 保养版钱包 page data
     */
    private void PageData() {

        // Runs only while the reload flag is set, and clears it before loading. initView sets it,
        // and a failed load sets it again, so a later onResume reloads only then.
        if (UserData.Reload.Activity_OrderList) {
            UserData.Reload.Activity_OrderList = false;

            // If a load is already running or the last page was reached, the call ends here with
            // the flag already cleared.
            if (boolPageEnd || boolPageLoading) {
                return;
            }
            boolPageLoading = true;

            // The stages run in order: Loading_Show first, then the query, then the callback that
            // receives the query's ReturnValue.
            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                @Override
                public void onCallEarliest() throws Exception {
                    mHeader.Loading_Show();
                }
            }, new Callable<ReturnValue>() {
                @Override
                public ReturnValue call() throws Exception {

                    ContentValues params = new ContentValues();
                    params.put("P_Get", P_Get);
                    params.put("P_Total", P_Total);
                    params.put("P_MaxCode", P_MaxCode);
                    // Offset in rows: page 0 starts at row 0, page 2 at row 20.
                    params.put("iDisplayStart", P_Current * iDisplayLength);
                    params.put("iDisplayLength", iDisplayLength);
                    params.put("start", strStart);
                    params.put("end", strEnd);
                    params.put("trade_type", trade_type);
                    params.put("trade_flag", trade_flag);
                    final JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app-service.example/mobile/biz/user/bank_trade_list", params);
                    // checkJSONObject sets HasError, and the data object is read only when it
                    // reports no error.
                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

                    // Get aaData
                    if (!retValue.HasError) {
                        JSONObject DTData = jsonValue.optJSONObject("data");
                        // After a good response, P_Get is cleared and the totals are kept for
                        // later requests, and aaData becomes the result handed to the callback.
                        P_Get = false;
                        P_Total = DTData.optInt("iTotalRecords");
                        P_MaxCode = DTData.optInt("sMaxCode");

                        retValue.ReturnObject = DTData.optJSONArray("aaData");
                    }

                    return retValue;
                }

            }, new Callback<ReturnValue>() {
                public void onCallback(ReturnValue pCallbackValue) {
                    // Cleared before the error check, so a failed load does not block the next
                    // attempt.
                    boolPageLoading = false;
                    mHeader.Loading_Hide();

                    if (pCallbackValue.HasError) {
                        CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        UserData.Reload.Activity_OrderList = true;
                    } else {
                        P_Current++;
                        JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;

                        // A short page marks the end: with 10 per page, receiving 7 rows sets
                        // boolPageEnd, while exactly 10 rows allows another request.
                        if (jsonValue.length() < iDisplayLength) {
                            boolPageEnd = true;
                        }

                        for (int i = 0; i < jsonValue.length(); i++) {
                            mWalletList.put(jsonValue.optJSONObject(i));
                        }

                        WalletList_Adapter.notifyDataSetChanged();
                        // nested list view resize
                        APPUtils.setListViewHeight(lvWallet);

                    }

                }
            });
        }
    }

    private ListView lvWallet;

    /**
     * Each return to the screen calls PageInit, which reloads only when the reload flag is set.
     */
    public void onResume() {
        super.onResume();
        PageInit();
    }
}
