/*
 * Shows a merchant's store screen: a swipeable pager with one page per store from the store-list
 * request, a row of indicator dots, two icon grids of management shortcuts, and the employee's
 * name, phone and photo. After views are bound, initView sets up adapters and listeners and raises
 * the reload flag. Each onResume calls PageInit, which fetches the store list in the background
 * when the rights check passes and the flag is set, then rebuilds the pages and dots. Selecting
 * another page binds the user to that store, reloads user info, then calls PageInit again. The
 * page views, store JSON, dots, selected index and the isFirst and boolPageLoading flags are
 * shared by these callbacks.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leancloud.LeancloudPhotoUtils;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.FragmentBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.module.Module_GridView;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.main_store)
public class Fragment_Main_Store extends FragmentBase {

    // 按钮定义
    @Click(R.id.btnReLogin)
    void StoreBtn_Listener(View v) {
        // Only btnReLogin is handled; any other id falls through without action.
        switch (v.getId()) {
            case R.id.btnReLogin:
                // Opens the logout confirmation prompt, passing 1000 through as the dialog's last
                // argument.
                APPUtils.Dialog_Prompt_Open(getActivity(),
                        "{fa-warning} 确认退出此登录信息吗？",
                        "此次登录注销后不可恢复，请谨慎操作。",
                        "{fa-check} 确定注销", "{fa-times} 取消返回",
                        1000);
                break;
        }
    }

    // 视图定义
    @ViewById(R.id.mHeader)
    Module_Header mHeader;

    /**
     * Holds one page per store, built by initViewPager from mStoreList.
     */
    @ViewById
    ViewPager vpStorePhoto;
    /**
     * Receives one dot ImageView per store; its children are rebuilt on every initViewPager call.
     */
    @ViewById(R.id.main_user_linpoints)
    LinearLayout llpoints;

    @ViewById
    TextView txtEmployeeInfo;
    /**
     * Its tag carries the employee id, which QRCodeCreate_Listener reads to build the QR dialog.
     */
    @ViewById(R.id.linEmployeeQRCode)
    View linEmployeeQRCode;

    @ViewById(R.id.imgEmployeePhoto)
    ImageView imgEmployeePhoto;
    /**
     * Both grids get a GVAdapter over parallel name and icon arrays.
     */
    @ViewById(R.id.GVBasicManager)
    Module_GridView GVBasicManager;
    @ViewById(R.id.GVStatisticalManager)
    Module_GridView GVStatisticalManager;


    @AfterViews
    void initView() {
        // 初始化标题
        Init(mHeader);

        // 初始化门店相片
        storeAdapter = new ViewPagerAdapter();
        // The adapter is attached while list is still empty, so the pager shows no pages until
        // initViewPager fills list and notifies it.
        vpStorePhoto.setAdapter(storeAdapter);
        vpStorePhoto.setOnPageChangeListener(StorePhoto_Listener);
        // 初始化商家基本管理
        GVBasicManager.setAdapter(new GVAdapter(strBasicManager, imgBasicManager));
        // 初始化商家统计报表
        GVStatisticalManager.setAdapter(new GVAdapter(strStatisticalManager, imgStatisticalManager));

        // Only the basic grid gets a click listener; its positions 0 to 3 match the four entries
        // of strBasicManager.
        GVBasicManager.setOnItemClickListener(GVBasicManager_Listener);

        // 初始化基本信息
        txtEmployeeInfo.setText(UserData.RealName + ":" + UserData.Employee_Phone);
        // The tag lets the shared QR listener tell which id to encode.
        linEmployeeQRCode.setTag(UserData.Employee_ID);
        linEmployeeQRCode.setOnClickListener(QRCodeCreate_Listener);

        // 加载头像
        APPUtils.ImageLoad(true, false, UserData.Employee_Phone, imgEmployeePhoto, -1, -1, true);

        // 控制刷新
        UserData.Reload.Fragment_Main_Store = true;
        // isFirst makes the next PageInit fetch data. It also makes the first page selection
        // caused by restoring the bound store skip the bind request.
        isFirst = true;
    }

    // 初始化
    private void PageInit() {
        // 权限检查
        if (APPUtils.RightCode_Check(thisActivity) == false) return;
        // The reload flag is raised in initView and cleared just below, so repeated onResume calls
        // fetch only once until the flag is raised again.
        if (UserData.Reload.Fragment_Main_Store == false) return;

        // 不在刷新
        UserData.Reload.Fragment_Main_Store = false;

        // PageData runs only while isFirst is still set, which initViewPager or the first
        // onPageSelected clears.
        if (isFirst) {
            PageData();
        }

    }

    // 加载数据
    private void PageData() {
        // Blocks overlapping fetches; the flag is cleared in the callback whether the request
        // succeeded or failed.
        if (boolPageLoading) return;

        boolPageLoading = true;

        // The array is replaced before the request, so stores from this fetch are never appended
        // to an earlier list.
        mStoreList = new JSONArray();

        // onCallEarliest shows the header spinner, call runs the request, and onCallback hides the
        // spinner and applies the result.
        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                // 显示等待
                mHeader.Loading_Show();
            }
        }, new Callable<ReturnValue>() {

            @Override
            public ReturnValue call() throws Exception {
                ContentValues cv = new ContentValues();

                // No parameters are sent; the store list is requested with an empty ContentValues.
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
                        "http://cgi.bizapp.example/mobile/biz/user/store_list", cv);

                ReturnValue retValue = InterfaceUtils
                        .checkJSONObject(jsonValue);

                // On success the "data" array becomes the result object; on error only HasError
                // and Message are used by the callback.
                if (!retValue.HasError) {
                    retValue.ReturnObject = jsonValue
                            .optJSONArray("data");
                }

                return retValue;
            }
        }, new Callback<ReturnValue>() {

            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // 不在加载
                boolPageLoading = false;

                // 隐藏动画
                mHeader.Loading_Hide();

                if (pCallbackValue.HasError) {
                    // 提示错误
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                } else {
                    JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;

                    // Copies each store object into mStoreList, which initViewPager then reads.
                    for (int i = 0; i < jsonValue.length(); i++) {
                        mStoreList.put(jsonValue.optJSONObject(i));
                    }

                    initViewPager();

                }
            }
        });
    }

    /**
     * Each page is a prebuilt view from list and is returned as its own page key, so
     * isViewFromObject is a plain identity check.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // The bound check is needed because initViewPager may clear list before the pager
            // destroys a page at an old position.
            if (position < list.size()) {
                view.removeView(list.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The view is added at child index 0 and returned as the page key.
            view.addView(list.get(position), 0);
            return list.get(position);
        }
    }

    public void initViewPager() {
        // 设置图片
        list.clear();

        // Clears the pager's existing child views before the new pages are built.
        vpStorePhoto.removeAllViews();

        JSONObject mValue = null;
        for (int i = 0; i < mStoreList.length(); i++) {
            View v = View.inflate(getActivity(), R.layout.main_store_viewpager_item, null);

            mValue = mStoreList.optJSONObject(i);

            // 相片
            ImageView imgStore = (ImageView) v.findViewById(R.id.imgStorePhoto);

            // 二维码
            View txtStoreQRCode = v.findViewById(R.id.txtStoreQRCode);
            // The store id travels in the tag to QRCodeCreate_Listener; a missing Store_ID gives
            // 0, which that listener ignores.
            txtStoreQRCode.setTag(mValue.optInt("Store_ID"));
            txtStoreQRCode.setOnClickListener(QRCodeCreate_Listener);

            // 标题
            TextView tv = (TextView) v.findViewById(R.id.txtStoreName);
            tv.setText(mValue.optString("Store_Name"));

            // 添加图片
            LeancloudPhotoUtils.displayImageOnNetwork(imgStore, mValue.optString("Photo"), APPUtils.CreateNewUrl());

            // 添加编号
            v.setTag(mValue.optInt("Store_ID"));

            // Selects the page of the store the user is bound to; for ids [5, 9, 12] with Store_ID
            // 9, vpindex becomes 1. If none matches, vpindex keeps its earlier value.
            if (mValue.optInt("Store_ID") == UserData.Store_ID) {
                vpindex = i;
            }

            list.add(v);
        }

        llpoints.removeAllViews();
        points = new ArrayList<ImageView>();

        // 设置点
        for (int i = 0; i < mStoreList.length(); i++) {
            ImageView point = new ImageView(getActivity());
            // A 15 pixel left padding spaces the dots apart.
            point.setPadding(15, 0, 0, 0);
            points.add(point);
            llpoints.addView(point);
        }

        // 加载数据
        storeAdapter.notifyDataSetChanged();
        // A pager opened on page 0 fires onPageSelected when vpindex differs from 0, and that
        // handler then clears isFirst instead of binding. With vpindex 0 no event fires, so
        // isFirst is cleared below.
        vpStorePhoto.setCurrentItem(vpindex);

        if (vpindex == 0) {
            isFirst = false;
        }

        // Highlights the dot matching the restored page.
        setCurrentPont(vpindex);
    }

    // 点击生成二维码
    private View.OnClickListener QRCodeCreate_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids of zero or below, including a missing store id, open no dialog.
            int intCode = StringUtils.ToInt(v.getTag());
            if (intCode > 0) {
                // One listener serves both the employee and the store QR views, told apart by view
                // id.
                switch (v.getId()) {
                    case R.id.linEmployeeQRCode:
                        APPUtils.Dialog_QRCodeGenerate_To(thisActivity, Dialog_QRCodeGenerate.EMPLOYEEINFO_TYPE, intCode);
                        break;
                    case R.id.txtStoreQRCode:
                        APPUtils.Dialog_QRCodeGenerate_To(thisActivity, Dialog_QRCodeGenerate.STOREINFO_TYPE, intCode);
                        break;
                }
            }
        }
    };

    // 设置当前指示点
    private void setCurrentPont(int position) {
        // Ignores positions outside the dot list, so an empty store list leaves no dot pressed.
        if (position < 0 || position > points.size() - 1)
            return;

        // Every dot is reset before one is pressed; with three dots and position 2, dots 0 and 1
        // show normal and dot 2 shows pressed.
        for (int i = 0; i < points.size(); i++) {
            points.get(i).setImageResource(R.drawable.icon_point_normal);
        }

        points.get(position).setImageResource(R.drawable.icon_point_press);
    }

    // 切换商家
    private ViewPager.OnPageChangeListener StorePhoto_Listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // vpindex tracks the visible page so a later rebuild can return to it.
            vpindex = position;

            setCurrentPont(position);

            // The first selection after a load comes from restoring the bound store, so it is
            // consumed without sending a bind request.
            if (isFirst) {
                isFirst = false;
            } else {
                // Without network the page still changes, but the user stays bound to the previous
                // store.
                if (APPUtils.Network_Check(thisContext)) {
                    AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                        @Override
                        public void onCallEarliest() throws Exception {
                            // 显示等待
                            mHeader.Loading_Show();
                        }
                    }, new Callable<ReturnValue>() {

                        @Override
                        public ReturnValue call() throws Exception {
                            ContentValues cv = new ContentValues();
                            // The store id is read from the selected page's tag and cast to
                            // Integer because setTag stored an autoboxed int.
                            cv.put("store_id", (Integer) list.get(position).getTag());

                            JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,
                                    "http://cgi.bizapp.example/mobile/biz/user/bind_store", cv);

                            ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

                            // After a successful bind, the user-info result replaces the bind
                            // result, so its error also reaches the callback.
                            if (!retValue.HasError) {
                                retValue = InterfaceUtils.User_Info(thisContext);
                            }

                            return retValue;
                        }
                    }, new Callback<ReturnValue>() {

                        @Override
                        public void onCallback(ReturnValue pCallbackValue) {
                            // 隐藏动画
                            mHeader.Loading_Hide();

                            // 加载完成
                            boolPageLoading = false;

                            if (pCallbackValue.HasError) {
                                // 提示错误
                                CommonUtils.showToask(thisContext, pCallbackValue.Message);
                            } else {
                                // Passes through PageInit, which refetches only if its rights
                                // check and reload flag allow it.
                                UserData.Reload.Activity_Main = false;
                                PageInit();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    // 设置数据
    private boolean isFirst;
    /**
     * Page index of the current store, set by initViewPager and onPageSelected.
     */
    private int vpindex = 0;

    // 页面加载
    private boolean boolPageLoading = false;

    // 门店相片
    private PagerAdapter storeAdapter;
    /**
     * Page views in store order; index i matches mStoreList entry i and dot i.
     */
    private List<View> list = new ArrayList<View>();
    private JSONArray mStoreList;
    private List<ImageView> points;

    // 基本管理
    private int[] imgBasicManager = {
            R.drawable.main_store_option,
            R.drawable.main_store_store,
            R.drawable.main_store_order,
            R.drawable.main_store_employee
    };
    /**
     * Names and icons are parallel arrays: GVAdapter reads both at the same position, so their
     * lengths must match.
     */
    private String[] strBasicManager = {
            "个人设置",
            "门店信息管理",
            "服务项目管理",
            "员工管理"
    };


    // 统计报表
    private int[] imgStatisticalManager = {
            R.drawable.main_store_operatingstati,
            R.drawable.main_store_employeestati,
    };

    private String[] strStatisticalManager = {
            "运营统计报表",
            "员工统计报表"
    };

    // 基本管理事件
    private AdapterView.OnItemClickListener GVBasicManager_Listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            switch (i) {
                case 0:
                    APPUtils.MySetting_To(thisActivity);
                    break;
                case 1:
                    APPUtils.StoreInfo_To(thisActivity);
                    break;
                case 2:
                    APPUtils.ServiceSet_To(thisActivity);
                    break;
                case 3:
                    APPUtils.EmployeeList_To(thisActivity);
                    break;
            }
        }
    };

    // 查看时刷新操作
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this fragment; PageInit's flags decide whether anything is
        // reloaded.
        PageInit();
    }

    // 自定义适配器
    private class GVAdapter extends BaseAdapter {
        String[] arrData;
        int[] arrImageData;

        public GVAdapter(String[] pData, int[] pImageData) {
            arrData = pData;
            arrImageData = pImageData;
        }

        @Override
        public int getCount() {
            // The item count comes from the name array only, so the icon array must be at least as
            // long.
            return arrData == null ? 0 : arrData.length;
        }

        @Override
        public Object getItem(int i) {
            return arrData[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The inflater is taken from thisActivity when the adapter is built in initView.
         */
        LayoutInflater inflater = thisActivity.getLayoutInflater();

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // A recycled view is reused, and only its size, text and icon are reset.
            if (view == null)
                view = inflater.inflate(R.layout.main_store_gvadapter_icon_text, null);

            View relGVAdapterContent = view.findViewById(R.id.relGVAdapterContent);
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) relGVAdapterContent.getLayoutParams();
            // Each tile's height is a quarter of the screen width; a 1080 pixel wide screen gives
            // 270 pixels.
            ll.height = UserData.Current.Screen_Width / 4;
            relGVAdapterContent.setLayoutParams(ll);

            TextView txtManagerName = (TextView) view.findViewById(R.id.txtManagerName);
            txtManagerName.setText(arrData[i]);

            ImageView imgManagerPhone = (ImageView) view.findViewById(R.id.imgManagerPhone);
            imgManagerPhone.setImageResource(arrImageData[i]);

            return view;
        }
    }
}
