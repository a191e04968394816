/*
 * Drives a store's home screen: a store name and member counters, an auto-scrolling banner with
 * indicator dots, today's and yesterday's order income, a list of orders and a page of members.
 * initView binds the adapters and pull-to-refresh and sets the shared UserData reload flag.
 * onResume, onHiddenChanged and pull-to-refresh all go through PageInit. PageInit checks rights,
 * network and that flag, then resets the paging state and calls PageOrder. A successful PageOrder
 * renders the orders and income and then chains PageUser for one page of members. The two JSON
 * arrays behind the adapters and the P_ paging counters are the state these methods share.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.leancloud.ChatManager;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.FragmentBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.PullToRefreshUtils;
import com.bralavik.biz.utils.UserData;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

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

@EFragment(R.layout.main_home)
public class Fragment_Main_Home extends FragmentBase {

    @ViewById(R.id.mHeader)
    Module_Header mHeader;
    @ViewById
    TextView txtHeaderStoreName;
    @ViewById
    TextView txtOrderNewsAmt;
    @ViewById
    TextView txtOrderNewsSum;
    @ViewById
    TextView txtOrderHistoryAmt;
    @ViewById
    TextView txtOrderHistorySum;
    @ViewById
    TextView txtMember_Sum;
    @ViewById
    TextView txtMember_News;
    @ViewById
    TextView txtMember_Pay;
    @ViewById
    ListView mlvOrderList;
    @ViewById
    ListView mlvUserList;
    @ViewById
    PtrFrameLayout ptrPullToRefresh;
    @ViewById
    AutoScrollViewPager vpAD;
    @ViewById
    View linOrderList;
    @ViewById
    View linMemberList;
    /**
     * Backs OrderList_Adapter; PageOrder appends to it, so every path that reloads orders first
     * replaces it with a new empty array.
     */
    private JSONArray mOrderStoreListNews;
    /**
     * Backs UserList_Adapter; each successful PageUser replaces it whole with that page's aaData
     * array instead of appending.
     */
    private JSONArray mMemberList;
    /**
     * Paging state sent with every member query. P_Get starts true and turns false after the first
     * successful reply, which also stores the server's iTotalRecords and sMaxCode in P_Total and
     * P_MaxCode for later requests.
     */
    private boolean P_Get = true;
    /**
     * Zero-based member page index; PageUser multiplies it by iDisplayLength to get iDisplayStart
     * and increments it after each success.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;

    /**
     * Member page size; with P_Current at 2 the request asks for rows starting at 30.
     */
    private int iDisplayLength = 15;
    private String strKeyword = "";

    @Click(R.id.header_store)
    void ReplaceStore() {
        APPUtils.Dialog_ReplaceStore_To(thisActivity);
    }

    @AfterViews
    void initView() {
        Init(mHeader);
        // Both adapters are attached while their arrays are still null; their getCount methods
        // return 0 for null, so the lists start empty.
        mlvOrderList.setAdapter(OrderList_Adapter);
        mlvUserList.setAdapter(UserList_Adapter);
        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
        mHeader.txtHeader_Title.setText(UserData.Company);
        // getView() is the layout just inflated for this fragment, so initData can find the dot
        // container inside it.
        initData(getView());

        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets the pull start only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The flag must be set first, because PageInit returns without loading while it is
                // false.
                UserData.Reload.Fragment_Main_Home = true;
                PageInit();
                // The refresh header is closed after a fixed second, whether or not the order and
                // member requests have finished.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });

        // Leaves the flag set so the first onResume after the views are bound performs the initial
        // load.
        UserData.Reload.Fragment_Main_Home = true;
    }

    /**
     * Clearing the array before reloading keeps PageOrder's append from duplicating rows. The
     * member page that follows starts again from the first page.
     */
    @Click(R.id.OrderRefresh)
    void OrderRefresh__Listener(View v) {
        mOrderStoreListNews = new JSONArray();
        OrderList_Adapter.notifyDataSetChanged();
        P_Current = 0;
        PageOrder();
    }

    @Click(R.id.UserRefresh)
    void UserRefresh__Listener(View v) {
        // Resets all member paging state so the next query goes out as a first request with P_Get
        // true and no stored total; the order list is left untouched.
        this.P_Get = true;
        this.P_Total = 0;
        this.P_MaxCode = 0;
        this.P_Current = 0;
        PageUser();
    }


    /**
     * One listener serves every member row; it reads the row's User_ID back from the clicked
     * view's tag.
     */
    private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
        }
    };

    private BaseAdapter UserList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Null until the first member page arrives.
            return mMemberList == null ? 0 : mMemberList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // Only called for positions below getCount, so the array is non-null here.
            return mMemberList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            JSONObject mValue = getItem(position);
            ViewHolder holder;

            // View-holder reuse: a new row is inflated and its children looked up once, and a
            // recycled row gets the holder stored in its tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist, null);
                holder.ItemComtent = view.findViewById(R.id.ItemContent);
                holder.txtMember_Phone = (TextView) view.findViewById(R.id.txtMember_Phone);
                holder.txtDate = (TextView) view.findViewById(R.id.txtDate);
                holder.imgMemberCarLogo = (ImageView) view.findViewById(R.id.imgMemberCarLogo);
                holder.txtMemberLicense = (TextView) view.findViewById(R.id.txtMemberLicense);
                holder.txtMemberCarName = (TextView) view.findViewById(R.id.txtMemberCarName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Tag and listener are set on every bind because a recycled row may have shown a
            // different member.
            holder.ItemComtent.setTag(mValue.optString("User_ID"));
            holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);

            holder.txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
            holder.txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));

            APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, -1, -1, true);
            // Brand and line names are joined with no separator.
            holder.txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
            holder.txtMemberLicense.setText(mValue.optString("License"));
            // An empty license replaces the text just set with a fixed label.
            if (TextUtils.isEmpty(mValue.optString("License"))) {
                holder.txtMemberLicense.setText("未填写");
            }

            return view;
        }

        class ViewHolder {
            View ItemComtent;
            TextView txtMember_Phone;
            TextView txtDate;
            ImageView imgMemberCarLogo;
            TextView txtMemberLicense;
            TextView txtMemberCarName;
        }
    };

    /**
     * Builds the banner: four solid-color pages, one indicator dot per page inside linPoints, and
     * a pager adapter that shows those views directly.
     */
    public void initData(View view) {
        // 1、初始化展示的数据
        final List<View> list = new ArrayList<>();

        View view1 = new View(thisContext);
        view1.setBackgroundColor(Color.RED);
        View view2 = new View(thisContext);
        view2.setBackgroundColor(Color.GREEN);
        View view3 = new View(thisContext);
        view3.setBackgroundColor(Color.BLUE);
        View view4 = new View(thisContext);
        view4.setBackgroundColor(Color.BLACK);

        list.add(view1);
        list.add(view2);
        list.add(view3);
        list.add(view4);

        // 2、清空linear里面的原始数据
        LinearLayout llpoints = (LinearLayout) view
                .findViewById(R.id.linPoints);
        // Removes dots left from an earlier call so repeated calls do not stack extra indicators.
        llpoints.removeAllViews();

        // 3、根据list的数量来创建小圆点
        points = new ArrayList<>();
        // One dot is created per page, so setCurrentPont's bounds match the page count.
        for (int i = 0; i < list.size(); i++) {
            ImageView point = new ImageView(getActivity());

            // 设置小圆点左右的间距
            point.setPadding(15, 0, 0, 0);

            // 把小圆点存放到point中，方便使用
            points.add(point);

            // 把所有的小圆点，添加到线性布局中
            llpoints.addView(point);
        }

        // 4、设置viewpager的adapter，用于根据数据创建view
        vpAD.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView(list.get(position));
            }

            @Override
            public boolean isViewFromObject(View itemView, Object object) {
                return itemView == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                return list.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });

        // 5、viewpager页面改变的监听事件
        vpAD.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Keeps the indicator dots in step with the page the pager has settled on.
            @Override
            public void onPageSelected(int position) {
                vpAD.setCurrentItem(position);

                // 5.1-当前展示的条目
                setCurrentPont(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * One dot per banner page, rebuilt by initData.
     */
    private List<ImageView> points;

    /**
     * Every dot is reset to the normal image, then the selected one is marked. With four dots, a
     * position of -1 or 4 returns before anything changes.
     */
    private void setCurrentPont(int position) {
        if (position < 0 || position > points.size() - 1)
            return;

        for (int i = 0; i < points.size(); i++) {
            points.get(i).setImageResource(R.drawable.icon_point_normal);
        }

        points.get(position).setImageResource(R.drawable.icon_point_press);
    }

    /**
     * Common entry point for a home reload. It stops silently if the rights or network check
     * fails. It loads only while the Reload flag is set and clears the flag before loading, so
     * each set of the flag gives at most one reload.
     */
    private void PageInit() {
        if (!APPUtils.RightCode_Check(thisActivity)) {
            return;
        }

        if (!APPUtils.Network_Check(thisContext)) {
            return;
        }

        if (!UserData.Reload.Fragment_Main_Home) {
            return;
        }
        UserData.Reload.Fragment_Main_Home = false;

        // The header and member counters come from values already held in UserData, not from the
        // requests below.
        txtHeaderStoreName.setText(UserData.Store_Name);
        txtMember_Sum.setText("" + UserData.Member_Count);
        txtMember_News.setText("" + UserData.Member_New);
        txtMember_Pay.setText("" + UserData.Member_Pay);
        mOrderStoreListNews = new JSONArray();
        OrderList_Adapter.notifyDataSetChanged();

        // Resetting paging here makes the member query that PageOrder chains ask for page 0 as a
        // first request.
        P_Get = true;
        P_Current = 0;
        P_Total = 0;
        P_MaxCode = 0;
        PageOrder();
    }

    /** 门店服务订单列表适配器 */
    private BaseAdapter OrderList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mOrderStoreListNews == null ? 0 : mOrderStoreListNews.length();
        }

        @Override
        public JSONObject getItem(int i) {
            return mOrderStoreListNews.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            JSONObject mOrderStoreInfo = getItem(i);
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(thisContext).inflate(R.layout.main_order_listview_orderlist, null);
                holder.ItemOrderToInfo = view.findViewById(R.id.ItemOrderToInfo);
                // The click listener is attached once, at inflation; only the tag changes on each
                // bind, and the listener reads it at click time.
                holder.ItemOrderToInfo.setOnClickListener(ToOrderStoreInfo_OnClick);
                holder.txtOrderDate = (TextView) view.findViewById(R.id.txtOrderDate);
                holder.txtStoreName = (TextView) view.findViewById(R.id.txtStoreName);
                holder.txtOrderPhone = (TextView) view.findViewById(R.id.txtOrderPhone);
                holder.txtOrderLicense = (TextView) view.findViewById(R.id.txtOrderLicense);
                holder.txtOrderAmt = (TextView) view.findViewById(R.id.txtOrderAmt);
                holder.txtTypeAndCarName = (TextView) view.findViewById(R.id.txtTypeAndCarName);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.txtTypeAndCarName.setText(mOrderStoreInfo.optString("") + mOrderStoreInfo.optString("Title"));
            holder.txtOrderDate.setText(DateUtils.TransformDate(mOrderStoreInfo.optString("Create_Date"), "yyyy-MM-dd HH:mm"));
            holder.txtStoreName.setText(mOrderStoreInfo.optString("Store_Name"));
            holder.txtOrderPhone.setText(APPUtils.HidePhone(mOrderStoreInfo.optString("Phone")));
            // The amount is shown as received, prefixed with the currency sign, with no number
            // formatting.
            holder.txtOrderAmt.setText("￥" + mOrderStoreInfo.optString("Order_Amt"));
            // Only Car_ID values below -1 hide the license view; any other row shows it again, so a
            // recycled row does not keep it hidden.
            if (mOrderStoreInfo.optInt("Car_ID") < -1) {
                holder.txtOrderLicense.setVisibility(View.GONE);
            } else {
                holder.txtOrderLicense.setVisibility(View.VISIBLE);
                holder.txtOrderLicense.setText(mOrderStoreInfo.optString("License"));
            }

            // The tag packs the order ID and a flag as "ID/flag". Service_Grade 1 gives "/1"; any
            // other value, or a missing field (optInt gives 0), gives "/0".
            if (mOrderStoreInfo.optInt("Service_Grade") == 1) {
                holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/1");
            } else {
                holder.ItemOrderToInfo.setTag(mOrderStoreInfo.optString("Order_ID") + "/0");
            }
            return view;
        }

        class ViewHolder {
            View ItemOrderToInfo;
            TextView txtOrderDate;
            TextView txtStoreName;
            TextView txtOrderPhone;
            TextView txtOrderLicense;
            TextView txtOrderAmt;
            TextView txtTypeAndCarName;
        }
    };

    /**
     * Decodes the "ID/flag" tag set by OrderList_Adapter. For a tag of 57/0 it calls
     * OrderStoreInfo_To with 57, and for 57/1 it calls OrderInfo_To. A null tag becomes empty and
     * the click does nothing.
     */
    public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strOrderID;
            if (v.getTag() == null) {
                strOrderID = "";
            } else {
                strOrderID = v.getTag().toString();
            }

            if (!strOrderID.equals("")) {
                String[] split = strOrderID.trim().split("/");
                if (split[1].equals("0")) {
                    APPUtils.OrderStoreInfo_To(thisActivity, split[0]);
                } else {
                    APPUtils.OrderInfo_To(thisActivity, split[0]);
                }
            }
        }
    };

    /**
     * Runs in three stages. onCallEarliest shows the loading indicator. call() queries the order
     * endpoint with no parameters and keeps only its data object on success. onCallback renders
     * that result.
     */
    private void PageOrder() {
        AsyncTaskUtils.doAsync(
                new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                        mHeader.Loading_Show();
                    }
                },
                new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/user/my_order", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

                        // On error the response is not unwrapped; the callback then uses only
                        // HasError and Message.
                        if (!retValue.HasError) {
                            jsonValue = jsonValue.optJSONObject("data");
                            retValue.ReturnObject = jsonValue;
                        }

                        return retValue;
                    }
                },
                new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {

                        if (pCallbackValue.HasError) {
                            mHeader.Loading_Hide();
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        } else {
                            // Rows are appended to the existing array, which is why every caller
                            // resets it before loading.
                            JSONArray jsonValue = ((JSONObject) pCallbackValue.ReturnObject).optJSONArray("Order_List");
                            for (int i = 0; i < jsonValue.length(); i++) {
                                mOrderStoreListNews.put(jsonValue.optJSONObject(i));
                            }

                            if (mOrderStoreListNews.length() == 0) {
                                CommonUtils.showToask(thisActivity, "您没有服务订单");
                            }

                            // Today's and yesterday's income use two decimals, so 12.5 shows as
                            // 12.50 after the currency sign; the order counts get a suffix
                            // appended.
                            JSONObject mOrderAmt = ((JSONObject) pCallbackValue.ReturnObject).optJSONObject("Income");
                            txtOrderNewsAmt.setText("￥" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Today").optDouble("Income_Amt")));
                            txtOrderNewsSum.setText(mOrderAmt.optJSONObject("Today").optString("Order_Count") + "笔");
                            txtOrderHistoryAmt.setText("￥" + new DecimalFormat("0.00").format(mOrderAmt.optJSONObject("Yesterday").optDouble("Income_Amt")));
                            txtOrderHistorySum.setText(mOrderAmt.optJSONObject("Yesterday").optString("Order_Count") + "笔");

                            OrderList_Adapter.notifyDataSetChanged();
                            APPUtils.setListViewHeight(mlvOrderList);

                            // The member list loads only after the order request succeeds, so a
                            // failed order query also leaves the member list unrefreshed. The
                            // loading indicator shown in PageOrder is hidden in PageUser's
                            // callback, or above when the order query fails.
                            PageUser();

                            // The order section is only ever made visible here; an empty result
                            // leaves its visibility as it was.
                            if (mOrderStoreListNews.length() > 0) {
                                linOrderList.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one member page using the current paging state and replaces the member list with it;
     * its onCallEarliest is empty, so it shows no loading indicator of its own.
     */
    public void PageUser() {
        AsyncTaskUtils.doAsync(
                new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {
                    }
                },
                new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("P_Get", P_Get);
                        params.put("P_Total", P_Total);
                        params.put("P_MaxCode", P_MaxCode);
                        // iDisplayStart is the page index times the page size; page 1 with 15 rows
                        // starts at 15.
                        params.put("iDisplayStart", P_Current * iDisplayLength);
                        params.put("iDisplayLength", iDisplayLength);
                        params.put("keyword", strKeyword);

                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.service.example/mobile/biz/member/list", params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            jsonValue = jsonValue.optJSONObject("data");
                            // The paging fields are updated inside call(), before onCallback runs;
                            // P_Current advances only in onCallback.
                            P_Get = false;
                            P_Total = jsonValue.optInt("iTotalRecords");
                            P_MaxCode = jsonValue.optInt("sMaxCode");
                            retValue.ReturnObject = jsonValue.optJSONArray("aaData");
                        }

                        return retValue;
                    }
                },
                new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        // Hidden on both outcomes, before the error check.
                        mHeader.Loading_Hide();
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        } else {
                            // The page index advances only on success, so after a failure the next
                            // call asks for the same start row.
                            P_Current++;
                            mMemberList = (JSONArray) pCallbackValue.ReturnObject;
                            UserList_Adapter.notifyDataSetChanged();
                            APPUtils.setListViewHeight(mlvUserList);

                            // The member section is only made visible, never hidden, here.
                            if (mMemberList.length() > 0) {
                                linMemberList.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Toggles the header's conversation indicator from the size of ChatManager's unread list: an
     * empty list hides it, anything else shows it.
     */
    private ChatManager.UnReadMessageListener unReadMessageListener = new ChatManager.UnReadMessageListener() {
        @Override
        public void unReadChanged() {
            if (ChatManager.getInstance().getReadCountList().size() == 0) {
                mHeader.Conversation_Hide();
            } else {
                mHeader.Conversation_Show();
            }
        }
    };

    /**
     * Seconds between banner slides; onResume converts this to 2000 ms.
     */
    private int Interval = 2;//设置轮播图的时间间隔

    @Override
    public void onResume() {
        super.onResume();
        // The indicator is set once on resume because the listener only reacts to later changes.
        if (ChatManager.getInstance().getReadCountList().size() == 0) {
            mHeader.Conversation_Hide();
        } else {
            mHeader.Conversation_Show();
        }
        // Registered here and cleared in onPause, so the header is only updated while the fragment
        // is resumed.
        ChatManager.setUnReadMessagelistener(unReadMessageListener);

        // Reloads only while the Reload flag is set; otherwise PageInit returns early.
        PageInit();
        vpAD.startAutoScroll(Interval * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatManager.setUnReadMessagelistener(null);

        // Stops the banner timer started in onResume.
        vpAD.stopAutoScroll();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show; the Reload flag gate in PageInit makes this a no-op unless a
        // reload was requested.
        PageInit();
    }
}
