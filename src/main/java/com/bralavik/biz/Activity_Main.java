/*
 * Main screen hosting four tab fragments behind a footer, plus a shortcut to the QR capture
 * screen. initView registers a push alias, opens the IM client for the current employee and raises
 * UserData.Reload.Activity_Main. The next onResume sees that flag, builds the fragment list once
 * and shows the page given by the "ToPage" extra. PageSwitch adds, hides and shows fragments and
 * records the shown index in UserData.Current.Main_PageIndex, which the back key reads. A result
 * for request code 1000 with RESULT_OK logs out and returns to login.
 */
package com.bralavik.biz;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.main)
public class Activity_Main extends ActivityBase implements Activity_Main_Listener {
    /**
     * Computed when the class loads, from whatever UserData.Employee_ID holds then. initView
     * recomputes it so the IM client id follows the current employee.
     */
    public static String EMPLOYEE_ID = "EMPLOYEE#" + UserData.Employee_ID;
    private AVIMClient imClient;

    @ViewById(R.id.mFooter)
    Module_Footer mFooter;

    @Click({R.id.vFooter_Home, R.id.vFooter_Order, R.id.vFooter_User, R.id.vFooter_Serve, R.id.vFooter_QRCode})
    void mFooter_Listener(View v) {
        // The indices must match the order of the list built in PageInit: 0 home, 1 order, 2 user,
        // 3 the store fragment. The QR code button opens capture without changing the tab.
        switch (v.getId()) {
            case R.id.vFooter_Home:// 首页
                PageSwitch(0);
                break;
            case R.id.vFooter_Order:// 订单
                PageSwitch(1);
                break;
            case R.id.vFooter_User:// 个人
                PageSwitch(2);
                break;
            case R.id.vFooter_Serve:
                PageSwitch(3);
                break;
            case R.id.vFooter_QRCode:
                APPUtils.Capture_To(thisActivity);
                break;
        }
    }

    private List<Fragment> listFragment;
    int intToPage;

    @AfterViews
    void initView() {
        Init();


        // Defaults to 0, the home tab; it is applied later by PageInit.
        intToPage = getIntent().getIntExtra("ToPage", 0);

        mPushAgent = PushAgent.getInstance(this);
        mPushAgent
                .onAppStart();

        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {

            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ReturnValue retValue = new ReturnValue();
                try {
                    // HasError is the negation of the boolean returned by addAlias, and any
                    // exception also counts as an error; the callback logs only success.
                    retValue.HasError = !mPushAgent.addAlias(InterfaceUtils.strEquipment_Code, "COM.CARNETING.BIZ");
                } catch (Exception e) {
                    retValue.HasError = true;
                    e.printStackTrace();
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                if (!pCallbackValue.HasError) {
                    Log.d("sign", "alias was set successfully.");
                }
            }
        });

        // Recomputed before getIMClient so the client id uses Employee_ID as it is now, not as it
        // was when the class loaded.
        EMPLOYEE_ID = "EMPLOYEE#" + UserData.Employee_ID;
        imClient = getIMClient();
        openIMClient(imClient);


        // PageInit consumes this flag in the onResume that follows, so the fragments are built
        // when the screen first shows.
        UserData.Reload.Activity_Main = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only request code 1000 with RESULT_OK starts a logout. On success the user data
                // is reset and login is opened; on failure a toast shows and the screen stays.
                case 1000: {
                    AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                        @Override
                        public void onCallEarliest() throws Exception {

                        }
                    }, new Callable<ReturnValue>() {
                        @Override
                        public ReturnValue call() throws Exception {
                            String strURL = "http://cgi.service.example/mobile/biz/user/logout";
                            JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strURL, null);
                            return InterfaceUtils.checkJSONObject(jsonValue);
                        }
                    }, new Callback<ReturnValue>() {
                        @Override
                        public void onCallback(ReturnValue pCallbackValue) {
                            if (pCallbackValue.HasError) {
                                CommonUtils.showToask(thisContext, pCallbackValue.Message);
                            } else {
                                UserData.Reload.ResetUserData();
                                APPUtils.Login_To(thisActivity);
                                finish();
                            }
                        }
                    });

                }
                break;
            }
        }
    }

    /**
     * The client is looked up by EMPLOYEE_ID, and onDestroy relies on this returning the client
     * opened for the same id so it can close it.
     */
    public static AVIMClient getIMClient() {
        return AVIMClient.getInstance(EMPLOYEE_ID);
    }

    public void openIMClient(final AVIMClient imClient) {
        imClient.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    Log.e("====111", "open成功" + imClient.getClientId());
                }
            }
        });
    }

    /**
     * Runs on every resume but rebuilds only while the flag is set. Clearing the flag first means
     * later resumes keep the existing fragments and the current tab.
     */
    private void PageInit() {
        if (UserData.Reload.Activity_Main) {
            UserData.Reload.Activity_Main = false;

            listFragment = new ArrayList<Fragment>();

            listFragment.add(new Fragment_Main_Home_());
            listFragment.add(new Fragment_Main_Order_());
            listFragment.add(new Fragment_Main_User_());
            listFragment.add(new Fragment_Main_Store_());

            PageSwitch(intToPage);
        }
    }

    @Override
    public void PageSwitch(int PageIndex) {
        // An out-of-range index is ignored. listFragment must already be built by PageInit before
        // any switch.
        if (PageIndex >= 0 && PageIndex < listFragment.size()) {
            mFooter.Channel(PageIndex);// 底部导航

            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment ThisFragment = listFragment.get(PageIndex);
            // 判断是否被添加
            if (!ThisFragment.isAdded()) {
                // add到Activity中
                mFragmentTransaction.add(R.id.vMain, ThisFragment);
            }
            // 判断当前的fragment
            if (UserData.Current.Main_PageIndex >= 0 && UserData.Current.Main_PageIndex < listFragment.size()
                    && PageIndex != UserData.Current.Main_PageIndex && listFragment.get(UserData.Current.Main_PageIndex).isAdded()) {
                // 隐藏当前的fragment
                mFragmentTransaction.hide(listFragment.get(UserData.Current.Main_PageIndex));
            }
            // Saved before show so it names the new page. Example: on tab 2, tapping home adds
            // fragment 0 if needed, hides fragment 2, sets the index to 0 and shows fragment 0.
            // The previous index is global, so it is used only when it is in range and that
            // fragment is added.
            UserData.Current.Main_PageIndex = PageIndex;
            // 显示需要切换的fragment
            mFragmentTransaction.show(ThisFragment);

            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // the switch can then be lost on restore.
            mFragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean blResult = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on any tab other than home returns to home; on home it exits through APPExit.
            // The key is always consumed.
            if (UserData.Current.Main_PageIndex != 0) {
                PageSwitch(0);
            } else {
                APPUtils.APPExit(thisActivity);
            }
        } else {
            blResult = super.onKeyDown(keyCode, event);
        }
        return blResult;
    }

    @Override
    protected void onResume() {
        super.onResume();

        PageInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is fetched again by EMPLOYEE_ID and closed; errors from the close are
        // ignored.
        getIMClient().close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {

            }
        });
    }

    private PushAgent mPushAgent;

    @Override
    protected void onPause() {
        super.onPause();
    }
}
