/*
 * Shows a store's member dashboard: three member counters, a grid of member counts per car brand
 * and a list of members, with pull-to-refresh. PageInit gates every load on a rights check, a
 * network check and the shared UserData.Reload flag. It clears that flag, fills the counters from
 * UserData and starts PageData. PageData fetches the brand summary and, on success, chains into
 * PageDataMemberList, which fetches one page of members. boolPageLoading stays true across both
 * requests, so only one chain runs at a time, and the two adapters redraw from the JSON arrays
 * those callbacks store once the member list arrives.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.FragmentBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.PullToRefreshUtils;
import com.bralavik.biz.utils.UserData;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callback;
import koc.common.module.Module_GridView;
import koc.common.module.Module_ListView;
import koc.common.utils.CommonUtils;
import koc.common.utils.DateUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_user)
public class Fragment_Main_User extends FragmentBase {

    @ViewById(R.id.mHeader)
    Module_Header mHeader;

    @ViewById
    TextView txtMember_Sum;
    @ViewById
    TextView txtMember_News;
    @ViewById
    TextView txtMember_Pay;

    @ViewById
    View linCarUser;

    @ViewById
    View linNewUser;

    /**
     * Both "more" links open the user list without a brand argument, while a brand tile opens it
     * with its brand id through NewUserMore_OnClickListener.
     */
    @Click({R.id.txtCarUser_More, R.id.txtNewUser_More})
    void NewUserMore() {
        APPUtils.UserList_To(thisActivity);
    }

    @ViewById
    TextView txtHeaderStoreName;

    @Click(R.id.linHeaderStore)
    void ReplaceStore() {
        APPUtils.Dialog_ReplaceStore_To(thisActivity);
    }

    /**
     * Upper bound on brand tiles. It is sent to the server as brand_count and also caps
     * BrandList_Adapter's count, so both sides use the same limit.
     */
    private int iBrand_count = 15;

    @AfterViews
    void initView() {
        // The header is handed to Init before PageInit runs, because PageData later calls
        // Loading_Show and Loading_Hide on it.
        Init(mHeader);

        // Adapters are attached while their arrays are still null. Both getCount methods return 0
        // then, so the grid and list start empty.
        mgvBrandList.setAdapter(BrandList_Adapter);
        mlvUserList.setAdapter(UserList_Adapter);

        //init PullToRefresh.
        PullToRefreshUtils.setPullToRefreshUtils(thisActivity, ptrPullToRefresh);
        ptrPullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload flag must be set first, because PageInit returns early without it.
                UserData.Reload.Fragment_Main_Member = true;
                PageInit();
                // The pull spinner closes after a fixed 1000 ms, whenever the requests finish; the
                // header loader shows the actual progress.
                ptrPullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrPullToRefresh.refreshComplete();
                    }
                }, 1000);
            }
        });

        // The first load goes through the same flag-gated path as a pull-to-refresh.
        UserData.Reload.Fragment_Main_Member = true;
        PageInit();
    }

    /**
     * True from the start of PageData until the member-list callback, or until the brand request
     * fails; it keeps request chains from overlapping.
     */
    private boolean boolPageLoading = false;

    private void PageInit() {
        // Without rights or network nothing changes and the reload flag stays set, so a later
        // PageInit, such as from onHiddenChanged, tries again.
        if (!APPUtils.RightCode_Check(thisActivity) || !APPUtils.Network_Check(thisContext)) return;
        if (!UserData.Reload.Fragment_Main_Member) return;
        txtHeaderStoreName.setText(UserData.Store_Name);

        // The flag is cleared before the in-flight check, so a reload asked for while a chain is
        // running is consumed without a second fetch.
        UserData.Reload.Fragment_Main_Member = false;
        txtMember_Sum.setText("" + UserData.Member_Count);
        txtMember_News.setText("" + UserData.Member_New);
        txtMember_Pay.setText("" + UserData.Member_Pay);

        // Paging state is reset here to page 0, so each PageInit fetches the first page again.
        // A load still in flight is left to finish, so no second chain runs beside it.
        if (boolPageLoading) return;
        // P_Get true asks for a fresh first page, and P_Total and P_MaxCode are zeroed so no
        // values from the previous listing are sent back.
        P_Get = true;
        P_Current = 0;
        P_Total = 0;
        P_MaxCode = 0;
        PageData();
    }

    private JSONArray mMemberBrandList;

    private JSONArray mMemberList;

    // Loads the brand summary first, then the member list.
    private void PageData() {
        if (boolPageLoading) return;
        boolPageLoading = true;
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                mHeader.Loading_Show();
            }
        }, new koc.common.asynctask.Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                params.put("brand_count", iBrand_count);
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.bizapp.example/mobile/biz/member/brand_list", params);
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                // On success the caller gets the data array; on error only Message is read from
                // the result.
                if (!retValue.HasError) {
                    retValue.ReturnObject = jsonValue.optJSONArray("data");
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // On error the chain stops here, so this branch must hide the header loader and
                // release boolPageLoading itself, and the member-list request is never made.
                if (pCallbackValue.HasError) {
                    mHeader.Loading_Hide();
                    boolPageLoading = false;
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    // The brand array is stored but not drawn yet; both adapters are notified
                    // together after the member list returns.
                    mMemberBrandList = (JSONArray) pCallbackValue.ReturnObject;
                    PageDataMemberList();
                }
            }
        });
    }

    /**
     * Paging state sent to the member-list endpoint. P_Total and P_MaxCode echo what the server
     * last returned, and P_Get stays true only until the first successful response.
     */
    private int P_Current = 0;
    private int P_Total = 0;
    private int P_MaxCode = 0;
    private int iDisplayLength = 15;
    private boolean P_Get = true;

    private String strKeyword = "";

    private void PageDataMemberList() {
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
            }
        }, new koc.common.asynctask.Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                params.put("P_Get", P_Get);
                params.put("P_Total", P_Total);
                params.put("P_MaxCode", P_MaxCode);
                // Offset is page index times page size; after PageInit sets P_Current to 0 this is
                // 0 * 15 = 0.
                params.put("iDisplayStart", P_Current * iDisplayLength);
                params.put("iDisplayLength", iDisplayLength);
                params.put("keyword", strKeyword);
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.bizapp.example/mobile/biz/member/list", params);
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                if (!retValue.HasError) {
                    jsonValue = jsonValue.optJSONObject("data");
                    // After a success P_Get turns false and the server's total and max code are
                    // kept for the next request, until PageInit resets them.
                    P_Get = false;
                    P_Total = jsonValue.optInt("iTotalRecords");
                    P_MaxCode = jsonValue.optInt("sMaxCode");
                    retValue.ReturnObject = jsonValue.optJSONArray("aaData");
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // The loader and the loading flag are released on both outcomes, which ends the
                // chain PageData began.
                mHeader.Loading_Hide();
                boolPageLoading = false;
                if (pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    P_Current++;
                    // The array is replaced, not appended to, so the list shows only the rows of
                    // the latest response.
                    mMemberList = (JSONArray) pCallbackValue.ReturnObject;
                    // Both sections become visible only after a successful member load.
                    linCarUser.setVisibility(View.VISIBLE);
                    linNewUser.setVisibility(View.VISIBLE);

                    BrandList_Adapter.notifyDataSetChanged();
                    UserList_Adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @ViewById
    Module_GridView mgvBrandList;

    //        Adapter
    private BaseAdapter BrandList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Shows at most iBrand_count tiles: 20 brands give 15, 8 give 8, and a null array
            // gives 0.
            return mMemberBrandList == null ? 0 : (mMemberBrandList.length() > iBrand_count ? iBrand_count : mMemberBrandList.length());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public JSONObject getItem(int position) {
            // Positions come from getCount, which is never above the array length.
            return mMemberBrandList.optJSONObject(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject mValue = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisContext).inflate(R.layout.main_user_gridview_brandlist, null);
                holder.ItemBrandContent = convertView.findViewById(R.id.ItemBrandContent);
                holder.ItemLogo = (ImageView) convertView.findViewById(R.id.ItemLogo);
                holder.ItemName = (TextView) convertView.findViewById(R.id.ItemName);

                // The listener is attached once per inflated view and kept on recycling. Only the
                // tag changes per bind, so a click reads the brand currently shown.
                holder.ItemBrandContent.setOnClickListener(NewUserMore_OnClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"), holder.ItemLogo, -1, -1, true);
            // The tile label shows the brand's member count, not its name.
            holder.ItemName.setText("" + mValue.optInt("Count"));
            // Brand_ID is stored as an Integer tag for NewUserMore_OnClickListener to read back.
            holder.ItemBrandContent.setTag(mValue.optInt("Brand_ID"));
            return convertView;
        }

        class ViewHolder {
            View ItemBrandContent;
            ImageView ItemLogo;
            TextView ItemName;
        }
    };

    @ViewById
    Module_ListView mlvUserList;


    private BaseAdapter UserList_Adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mMemberList == null ? 0 : mMemberList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mMemberList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject mValue = getItem(position);
            ViewHolder holder;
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
            // User_ID is stored as a String tag, and MemberInfo_To_OnClickListener casts it back
            // to String, so the two must stay in step.
            holder.ItemComtent.setTag(mValue.optString("User_ID"));
            holder.ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);

            // The phone number is shown through APPUtils.HidePhone rather than as received.
            holder.txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));

            // Create_Date is reformatted with the pattern MM/dd HH:mm, month and day plus 24-hour
            // time.
            holder.txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"), "MM/dd HH:mm"));

            APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"), holder.imgMemberCarLogo, -1, -1, true);
            // Brand and line names are joined with no separator.
            holder.txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
            holder.txtMemberLicense.setText(mValue.optString("License"));
            // An empty license is replaced by a fixed placeholder text, so the field is never
            // blank.
            if (TextUtils.isEmpty(mValue.optString("License"))) {
                holder.txtMemberLicense.setText("未填写");
            }
            return convertView;
        }

        class ViewHolder {
            View ItemComtent;


            TextView txtMember_Phone;

            TextView txtDate;

            TextView txtMemberCarName;
            TextView txtMemberLicense;
            ImageView imgMemberCarLogo;
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing; the flag check inside PageInit decides whether anything
        // reloads.
        PageInit();
    }

    @ViewById
    PtrFrameLayout ptrPullToRefresh;


    private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
        }
    };

    private View.OnClickListener NewUserMore_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // StringUtils.ToInt turns the Integer tag set in BrandList_Adapter into the brand id
            // passed on.
            APPUtils.UserList_To(thisActivity, StringUtils.ToInt(v.getTag()));
        }
    };
}
