package com.bralavik.biz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.module.Module_SectionedBaseAdapter;
import koc.common.utils.CommonUtils;
import koc.common.utils.DateUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.userlist)
public class Activity_UserList extends ActivityBase {

    /**
     * Filter-panel date labels. showDatePicker writes year-month-day text into them, and
     * Screen_OnClick reads that text back on confirm.
     */
    @ViewById
    TextView txtStartTime, txtEndTime, txtLastTimeStart, txtLastTimeEnd; // 提交时间、选择时间
    @ViewById
    ListView lvList;
    @ViewById
    IconTextView txtMemberSum;
    /**
     * vFilterMark is shown and hidden together with vFilterContent in every open and close path.
     */
    @ViewById
    View vFilterContent, vFilterMark; // 筛选框、遮罩层
    @ViewById
    EditText etMemberPhone, etMemberCar, etMemberLicense;
    @AnimationRes(R.anim.push_right_in)
    Animation anMakeIn;
    @AnimationRes(R.anim.push_right_out)
    Animation anMakeOut;

    /**
     * Set once a page returns fewer than iDisplayLength rows. After that, PageData does nothing
     * until PageInit clears it.
     */
    private boolean boolPageEnd = false;
    /**
     * Sent as P_Get. It is true for the first request after PageInit and becomes false after any
     * successful response.
     */
    private boolean P_Get = true; // 是否需要取列表数据或者只取首要数据
    /**
     * Number of pages already appended. The next request starts at P_Current * iDisplayLength,
     * e.g. after two pages 2 * 30 = 60.
     */
    private int P_Current = 0; // 当前页码
    /**
     * Taken from iTotalRecords of the last successful response and sent back with the next page
     * request.
     */
    private int P_Total = 0; // 数据总条数
    /**
     * Taken from sMaxCode of the last successful response and sent back with the next page
     * request.
     */
    private int P_MaxCode = 0; // 当前最大数据主键
    private int iDisplayLength = 30; // 每页数据条数
    private String strKeyword = "";
    private String strPhone = "";
    /**
     * Read from the "Brand_ID" intent extra, with -1 when absent. Filter confirm overwrites it
     * from the car field.
     */
    private int iBrand_id;
    private String strLicense = "";
    private String strCreate_start = "";
    private String strCreate_end = "";
    private String strOrder_last_date_start = "";
    private String strOrder_last_date_end = "";

    /**
     * Every row loaded since the last PageInit, in arrival order. addListTag rebuilds the sections
     * from it.
     */
    private JSONArray mMemberList;
    /**
     * True from the start of a PageData request until its callback, so the scroll listener does
     * not start a second request meanwhile.
     */
    private boolean boolPageLoading = false;

    /**
     * Parallel with mUserArrayTag: index i here holds the rows of section i, and mUserArrayTag
     * index i holds its label. addListTag rebuilds both.
     */
    private List<List> mUserArray = new ArrayList<List>();
    private List<String> mUserArrayTag = new ArrayList<String>();
    /**
     * The adapter reads mUserArray and mUserArrayTag live. PageData's callback calls
     * notifyDataSetChanged after addListTag rebuilds them.
     */
    private Module_SectionedBaseAdapter UserList_Adapter = new Module_SectionedBaseAdapter() {
        public Object getItem(int section, int position) {
            return mUserArray.get(section).get(position);
        }

        public long getItemId(int section, int position) {
            // Item IDs are positions within a section, so they repeat across sections.
            return position;
        }

        @Override
        public int getSectionCount() {
            return mUserArrayTag.size();
        }

        @Override
        public int getCountForSection(int section) {
            return mUserArray.get(section).size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Each row is one of the JSONObjects that addListTag placed from mMemberList.
            JSONObject mValue = (JSONObject) mUserArray.get(section).get(position);
            ViewHolder holder;
            // Child views are looked up once per new row view and cached in a holder. Recycled
            // views take the holder back from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist, null);
                holder.ItemComtent = convertView.findViewById(R.id.ItemContent);
                holder.txtMember_Phone = (TextView) convertView.findViewById(R.id.txtMember_Phone);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.imgMemberCarLogo = (ImageView) convertView.findViewById(R.id.imgMemberCarLogo);
                holder.txtMemberLicense = (TextView) convertView.findViewById(R.id.txtMemberLicense);
                holder.txtMemberCarName = (TextView) convertView.findViewById(R.id.txtMemberCarName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's User_ID is stored as its tag, so the shared MemberInfo_To_OnClickListener
            // can tell which member was tapped.
            holder.ItemComtent.setTag(mValue.optString("User_ID"));
            holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
            holder.txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
            holder.txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));
            // 车型处理
            APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, -1, -1, true);
            holder.txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
            holder.txtMemberLicense.setText(mValue.optString("License"));
            // An empty License shows the placeholder text instead of a blank.
            if (TextUtils.isEmpty(mValue.optString("License"))) {
                holder.txtMemberLicense.setText("未填写");
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.userlist_listview_list_tag, null);
            }
            // 添加时间
            IconTextView ItemOrderTag = (IconTextView) convertView.findViewById(R.id.ItemOrderTag);
            // "{fa-calendar}" is Iconify markup, which IconTextView draws as an icon before the
            // section's label.
            ItemOrderTag.setText("{fa-calendar} " + mUserArrayTag.get(section));
            return convertView;
        }

        class ViewHolder {
            View ItemComtent;
            TextView txtMember_Phone;
            TextView txtDate;
            TextView txtMemberLicense;
            TextView txtMemberCarName;
            ImageView imgMemberCarLogo;
        }
    };

    @Click({R.id.txtScreenCancel, R.id.txtScreenEnter, R.id.txtScreenRemove})
    void Screen_OnClick(View v) {
        // Cancel discards edits by reloading the inputs from the saved filter fields. Confirm
        // saves the inputs and reloads the list. Remove clears both the saved fields and the
        // inputs, then returns early: the panel stays open and nothing is refetched until confirm.
        switch (v.getId()) {
            case R.id.txtScreenCancel: // 取消
                bindScreenEdit();
                break;
            case R.id.txtScreenEnter: // 确定
                String Phone = etMemberPhone.getText().toString().trim();
                String MemberCar = etMemberCar.getText().toString().trim();
                String MemberLicense = etMemberLicense.getText().toString().trim();
                String StartTime = txtStartTime.getText().toString().trim();
                String EndTime = txtEndTime.getText().toString().trim();
                String LastTimeStart = txtLastTimeStart.getText().toString().trim();
                String LastTimeEnd = txtLastTimeEnd.getText().toString().trim();

                // A phone value that fails the mobile-number check is dropped, not sent as a
                // filter.
                if (!StringUtils.isMobileNO(Phone)) {
                    Phone = "";
                }
                saveScreenEdit(Phone, MemberCar, MemberLicense, StartTime, EndTime, LastTimeStart, LastTimeEnd);
                // 重置刷新
                UserData.Reload.Activity_MemberList = true;
                // PageInit fetches only because the flag was just set. Paging restarts from the
                // first page with the new filter.
                PageInit();
                break;
            case R.id.txtScreenRemove:
                // 清除记录
                saveScreenEdit("", "", "", "", "", "", "");
                bindScreenEdit();
                return;
        }
        // Reached only by cancel and confirm, both of which close the panel.
        vFilterContent.startAnimation(anMakeOut);
        vFilterContent.setVisibility(View.GONE);
        vFilterMark.setVisibility(View.GONE);
    }

    /**
     * 打开日期选择框
     */
    @Click({R.id.relStartDate, R.id.relEndDate, R.id.relLastDateStart, R.id.relLastDateEnd})
    void ShowDatePicker(View v) {
        // Passes the clicked row's ID, so the dialog's OK handler knows which date label to fill.
        switch (v.getId()) {
            case R.id.relStartDate:
                showDatePicker(R.id.relStartDate);
                break;
            case R.id.relEndDate:
                showDatePicker(R.id.relEndDate);
                break;
            case R.id.relLastDateStart:
                showDatePicker(R.id.relLastDateStart);
                break;
            case R.id.relLastDateEnd:
                showDatePicker(R.id.relLastDateEnd);
                break;
        }
    }

    @Click(R.id.txtFilterButton)
    void FilterOpen() {
        // Slides the filter panel in and shows the mask behind it.
        vFilterContent.startAnimation(anMakeIn);
        vFilterContent.setVisibility(View.VISIBLE);
        vFilterMark.setVisibility(View.VISIBLE);
    }

    @Click(R.id.txtHeaderBack)
    void FilterClose() {
        // Bound to the header back button. It closes the panel like cancel and confirm, but leaves
        // the inputs as typed.
        vFilterContent.startAnimation(anMakeOut);
        vFilterContent.setVisibility(View.GONE);
        vFilterMark.setVisibility(View.GONE);
    }

    /**
     * 搜索
     */
    @Click(R.id.txtHeaderSearch_Search)
    void HeaderSearch() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, with HIDE_NOT_ALWAYS as its hide flag.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // 控件清除焦点
        mHeader.txtHeader_Search_Value.clearFocus();
        // 搜索
        strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();
        // 重取数据
        UserData.Reload.Activity_MemberList = true;
        // The keyword is sent with every later page request until the next search replaces it; an
        // empty box sends an empty keyword.
        PageInit();
    }

    @AfterViews
    void initView() {
        Init();
        // 传參ID
        iBrand_id = getIntent().getIntExtra("Brand_ID", -1);
        lvList.setOnScrollListener(UserList_OnScrollListener);
        // Nothing loads here. The flag set below lets the first PageInit, called from onResume,
        // fetch.
        lvList.setAdapter(UserList_Adapter);
        // 标记更新
        UserData.Reload.Activity_MemberList = true;
    }

    /**
     * Starts a fresh load. It checks rights and network, then consumes the reload flag, so a
     * second call does nothing unless the flag is set again. Paging state and mMemberList are
     * reset before the first page request.
     */
    private void PageInit() {
        // 权限检查
        if (!APPUtils.RightCode_Check(thisActivity)) {
            return;
        }
        // 网络检查
        if (!APPUtils.Network_Check(thisContext)) {
            return;
        }
        // 重取数据
        if (!UserData.Reload.Activity_MemberList) {
            return;
        }
        // Cleared before the request starts, so onResume calls made while a load runs do not start
        // another.
        UserData.Reload.Activity_MemberList = false;
        // 分页设置
        P_Get = true;
        P_Current = 0;
        P_Total = 0;
        P_MaxCode = 0;
        boolPageEnd = false;
        mMemberList = new JSONArray();
        PageData();
    }

    /**
     * Fetches the next page unless boolPageEnd is set. The reload flag is not read here.
     */
    private void PageData() {
        if (boolPageEnd) {
            return;
        }
        boolPageLoading = true;
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                mHeader.Loading_Show();
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                // iDisplayStart is the offset of the first row, P_Current * iDisplayLength; page
                // index 1 gives 30.
                ContentValues params = new ContentValues();
                params.put("P_Get", P_Get);
                params.put("P_Total", P_Total);
                params.put("P_MaxCode", P_MaxCode);
                params.put("iDisplayStart", P_Current * iDisplayLength);
                params.put("iDisplayLength", iDisplayLength);
                params.put("keyword", strKeyword);
                params.put("phone", strPhone);
                params.put("brand_id", iBrand_id);
                params.put("license", strLicense);
                params.put("create_start", strCreate_start);
                params.put("create_end", strCreate_end);
                params.put("order_last_date_start", strOrder_last_date_start);
                params.put("order_last_date_end", strOrder_last_date_end);
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.app.example/mobile/biz/member/list", params);
                // P_Get, P_Total and P_MaxCode are updated, and the "data" object is handed to the
                // callback, only on success. On error those fields keep their earlier values.
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if (!retValue.HasError) {
                    jsonValue = jsonValue.optJSONObject("data");
                    P_Get = false;
                    P_Total = jsonValue.optInt("iTotalRecords");
                    P_MaxCode = jsonValue.optInt("sMaxCode");
                    retValue.ReturnObject = jsonValue;
                }
                return retValue;
            }
        }, new koc.common.asynctask.Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // The loading indicator and the loading flag are cleared on both success and
                // error.
                mHeader.Loading_Hide();
                boolPageLoading = false;
                if (pCallbackValue.HasError) { // 请求错误
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    // The shown count comes from iTotalDisplayRecords, while P_Total stores
                    // iTotalRecords.
                    JSONObject returnObject = (JSONObject) pCallbackValue.ReturnObject;
                    // 总计数量
                    txtMemberSum.setText("{fa-caret-right} " + "符合条件的会员数：" + returnObject.optInt("iTotalDisplayRecords") + " 人");
                    // Appends this page's rows to the held rows. addListTag then rebuilds every
                    // section from them.
                    JSONArray aaData = returnObject.optJSONArray("aaData");
                    for (int i = 0; i < aaData.length(); i++) {
                        mMemberList.put(aaData.optJSONObject(i));
                    }
                    // A short page marks the end. With iDisplayLength 30, a page of 12 rows sets
                    // boolPageEnd. A full page of 30 leaves the end open, so the next scroll makes
                    // one more request.
                    if (iDisplayLength > aaData.length()) {
                        boolPageEnd = true;
                    }
                    // 页数自增
                    P_Current++;
                    // P_Current has advanced only after a successful page, so a failed request is
                    // retried from the same offset on the next scroll.
                    addListTag();
                    UserList_Adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 列表数据整理 （用户列表）
     */
    private void addListTag() {
        // Groups rows by the first seven characters of the trimmed Create_Date. Only consecutive
        // rows with the same prefix share a section, so prefixes A, A, B, A yield three sections
        // labelled A, B, A; the server's row order decides the grouping. Both lists are rebuilt
        // from all of mMemberList on every page, not just from the new rows.
        mUserArray.clear();
        mUserArrayTag.clear();
        String str = ""; // 缓存
        List<JSONObject> arrList = null;
        for (int i = 0; i < mMemberList.length(); i++) {
            JSONObject value = mMemberList.optJSONObject(i);
            // 排序标签
            String strDate = value.optString("Create_Date");
            strDate = strDate.trim().substring(0, 7);
            // str starts empty and each prefix is seven characters long, so the first row always
            // opens a section and arrList is set before any add.
            if (str.equals(strDate)) {
                arrList.add(value);
            } else {
                str = strDate;
                arrList = new ArrayList<JSONObject>();
                arrList.add(value);
                mUserArray.add(arrList);
                mUserArrayTag.add(strDate);
            }
        }
    }

    /**
     * Loads the next page when scrolling stops with the last item visible and no request running.
     */
    private AbsListView.OnScrollListener UserList_OnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 如果滚动到最后一行
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1) && !boolPageLoading) {
                // 标记更新
                UserData.Reload.Activity_MemberList = true;
                // PageData checks only boolPageEnd, so once the data has ended this call does
                // nothing.
                PageData();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * 跳到会员详情
     */
    private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the User_ID string set in getItemView.
            APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
        }
    };

    /**
     * 数据到界面
     */
    private void bindScreenEdit() {
        // Copies the saved filter fields into the panel, so reopening it after cancel shows the
        // last applied filter.
        etMemberPhone.setText(strPhone);
        // The brand ID is shown as text, so the -1 from a missing intent extra appears as "-1".
        etMemberCar.setText(iBrand_id + "");
        etMemberLicense.setText(strLicense);
        txtStartTime.setText(strCreate_start);
        txtEndTime.setText(strCreate_end);
        txtLastTimeStart.setText(strOrder_last_date_start);
        txtLastTimeEnd.setText(strOrder_last_date_end);
    }

    /**
     * 界面到数据
     */
    private void saveScreenEdit(String Phone, String Brand_id, String License, String Create_start, String Create_end, String Order_last_date_start, String Order_last_date_end) {
        // The brand ID is parsed back from the car field's text with StringUtils.ToInt.
        strPhone = Phone;
        iBrand_id = StringUtils.ToInt(Brand_id);
        strLicense = License;
        strCreate_start = Create_start;
        strCreate_end = Create_end;
        strOrder_last_date_start = Order_last_date_start;
        strOrder_last_date_end = Order_last_date_end;
    }

    /**
     * 日期选择框
     *
     * @param ID
     *            控件ID
     */
    @SuppressLint("InflateParams")
    private void showDatePicker(final int ID) {
        // Builds a dialog around a DatePicker. Only OK writes a date; cancel leaves the label
        // unchanged.
        final View view = this.getLayoutInflater().inflate(R.layout.datepicker_in_filter, null);
        final DatePicker dpDatePicker = (DatePicker) view.findViewById(R.id.dpDatePicker);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int iYear = dpDatePicker.getYear();
                Object strMonth;
                // DatePicker months are zero-based, so 1 is added. Month and day are zero-padded
                // to two digits, e.g. month index 2 and day 5 give "03" and "05".
                if ((dpDatePicker.getMonth() + 1) < 10) {
                    strMonth = "0" + (dpDatePicker.getMonth() + 1);
                } else {
                    strMonth = (dpDatePicker.getMonth() + 1);
                }
                String strDay;
                if (dpDatePicker.getDayOfMonth() < 10) {
                    strDay = "0" + dpDatePicker.getDayOfMonth();
                } else {
                    strDay = dpDatePicker.getDayOfMonth() + "";
                }
                // 日期设置；
                switch (ID) {
                    // ID selects the label that receives the text, matching the row clicked in
                    // ShowDatePicker.
                    case R.id.relStartDate:
                        txtStartTime.setText(iYear + "-" + strMonth + "-" + strDay);
                        break;
                    case R.id.relEndDate:
                        txtEndTime.setText(iYear + "-" + strMonth + "-" + strDay);
                        break;
                    case R.id.relLastDateStart:
                        txtLastTimeStart.setText(iYear + "-" + strMonth + "-" + strDay);
                        break;
                    case R.id.relLastDateEnd:
                        txtLastTimeEnd.setText(iYear + "-" + strMonth + "-" + strDay);
                        break;
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // PageInit runs first, so a reload flagged by initView, search or filter confirm fetches.
        // Then the panel inputs are refreshed from the saved filter fields.
        PageInit();
        bindScreenEdit();
    }
}
