/*
 * Login screen for a merchant account, where the user enters a merchant ID, a phone number and a
 * verification code received on that phone. Validation reads the ID and phone into fields that
 * both click handlers then send. The send-code handler requests a code, switches the send_way
 * value after each success, and starts a once-per-second countdown that locks the send button. The
 * login handler sends the code hashed twice with MD5, then loads the user info and moves to the
 * main screen. onDestroy removes the countdown runnable so it stops touching views once the
 * activity is gone.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.json.JSONObject;

public class Activity_Login extends ActivityBase {

    private EditText txtMerchantID;
    private EditText txtPhone;
    private EditText txtPassword;
    /**
     * Filled by Validation: -1 when the text cannot be parsed, and any value at or below zero is
     * rejected.
     */
    private int iMerchantID = -1;
    private String strPhone = "";
    private String strPassword = "";
    private TextView txtSendPassword;

    /**
     * Starts at 1 and grows by one only after a successful send. Odd values select send_way 1 and
     * the fixed success toast; even values select send_way 2 and the server message, so the modes
     * go 1, 2, 1, ...
     */
    private int iCount = 1;
    /**
     * Set while a send request is in flight so repeated taps are ignored. The callback clears it
     * whether or not the request failed.
     */
    private boolean isLoading = false;

    // 登录
    private View.OnClickListener Login_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the login view is handled; any other id falls through to the default branch.
            switch (v.getId()) {
                case R.id.txtLogin: {
                    // Validation must run first: it refreshes iMerchantID and strPhone, which the
                    // request below reads.
                    if (Validation()) {
                        strPassword = txtPassword.getText().toString().trim();
                        // The code is checked locally with StringUtils.isVerifyCode before any
                        // network call; a code that fails only shows a toast.
                        if (!StringUtils.isVerifyCode(strPassword)) {
                            CommonUtils.showToask(thisContext, "验证失败");
                        } else if (APPUtils.Network_Check(thisContext)) {
                            AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                                @Override
                                public void onCallEarliest() throws Exception {

                                }
                            }, new Callable<ReturnValue>() {
                                @Override
                                public ReturnValue call() throws Exception {
                                    ContentValues params = new ContentValues();
                                    params.put("merchant_id", iMerchantID);
                                    params.put("phone", strPhone);
                                    // The code is never sent as typed; it goes through
                                    // CommonUtils.MD5 twice.
                                    params.put("password", CommonUtils.MD5(CommonUtils.MD5(strPassword)));

                                    String strRequestUrl = "http://cgi.service.example/mobile/biz/user/change_phone";
                                    JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strRequestUrl, params);

                                    ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

                                    // User info is fetched only when the first call reported no
                                    // error. Its ReturnValue then replaces the first one, so the
                                    // callback sees the error of whichever step failed.
                                    if (!retValue.HasError) {
                                        retValue = InterfaceUtils.User_Info(thisContext);
                                    }

                                    return retValue;
                                }
                            }, new Callback<ReturnValue>() {
                                @Override
                                public void onCallback(ReturnValue pCallbackValue) {
                                    if (pCallbackValue.HasError) {
                                        CommonUtils.showToask(thisActivity, pCallbackValue.Message);
                                    } else {
                                        // The main screen is opened and this activity is finished,
                                        // so back does not return to login.
                                        APPUtils.Main_To(thisActivity);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    // 发送验证码
    private View.OnClickListener SendVerifyCode_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same validation as login. A failed network check or a request already in
            // flight drops the tap without a toast from this code.
            if (Validation()) {
                if(!APPUtils.Network_Check(thisContext)){
                    return;
                }
                if(isLoading){
                    return;
                }

                // Set before the async call, so a second tap during the request is rejected by the
                // check above.
                isLoading = true;
                AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
                    @Override
                    public void onCallEarliest() throws Exception {

                    }
                }, new Callable<ReturnValue>() {
                    @Override
                    public ReturnValue call() throws Exception {
                        ContentValues params = new ContentValues();
                        params.put("merchant_id", iMerchantID);
                        params.put("phone", strPhone);

                        // Example: the first tap has iCount 1 and sends send_way 1; after success
                        // iCount is 2, so the next tap sends send_way 2. A failed send leaves
                        // iCount unchanged, so the same mode is retried.
                        if (iCount %2 == 1) {
                            params.put("send_way", 1);
                        } else {
                            params.put("send_way", 2);
                        }

                        String strRequestUrl = "http://cgi.service.example/mobile/biz/user/reset_password";

                        JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strRequestUrl, params);
                        ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                        if (!retValue.HasError) {
                            retValue.ReturnObject = jsonValue.optString("data");
                        }
                        return retValue;
                    }
                }, new Callback<ReturnValue>() {
                    @Override
                    public void onCallback(ReturnValue pCallbackValue) {
                        // Cleared before the error check, so a failed request can still be
                        // retried.
                        isLoading = false;
                        if (pCallbackValue.HasError) {
                            CommonUtils.showToask(thisContext, pCallbackValue.Message);
                        }  else{
                            // iCount still holds the value used for this request, because it is
                            // incremented only after this toast.
                            if (iCount % 2 == 1) {
                                CommonUtils.showToask(thisContext, "发送成功");
                            } else {
                                CommonUtils.showToask(thisContext, pCallbackValue.Message);


                            }

                            // The increment comes before the countdown starts, so the label
                            // restored at the end of the countdown already refers to the next
                            // mode.
                            iCount++;
                            mHandler.post(task);
                        }
                    }
                });
            }
        }
    };

    private Handler mHandler = new Handler();
    private int intCountdown = 60;
    /**
     * Each run shows the current number and then decrements it, so the button reads 60 down to 1,
     * one second apart. The run that brings the count to 0 restores the label, re-enables the
     * button and resets the count to 60 for the next send.
     */
    private final Runnable task = new Runnable() {
        public void run() {
            txtSendPassword.setEnabled(false);
            txtSendPassword.setText("" + intCountdown);
            intCountdown--;
            if (intCountdown == 0) {
                // The label names the mode the next send will use: even iCount means send_way 2
                // and the voice prompt, odd means the SMS prompt.
                if (iCount % 2 == 0) {
                    txtSendPassword.setText("获取语音验证");
                } else {
                    txtSendPassword.setText("获取短信验证");
                }
                txtSendPassword.setEnabled(true);
                intCountdown = 60;
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Init();
        setContentView(R.layout.login);

        txtMerchantID = (EditText) findViewById(R.id.txtMerchantID);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        txtSendPassword = (TextView) findViewById(R.id.txtSendPassword);
        // The send-code handler is attached to txtSendPassword, the same view the countdown
        // disables and relabels.
        txtSendPassword.setOnClickListener(SendVerifyCode_OnClick);

        findViewById(R.id.txtLogin).setOnClickListener(Login_OnClick);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown run so it cannot post again after the activity is destroyed.
        mHandler.removeCallbacks(task);
    }

    /**
     * Reads the ID and phone into fields as a side effect, even when it fails, and stops at the
     * first bad field: it shows a toast, focuses that field and returns false. Example: an ID of 0
     * fails before the phone is checked at all.
     */
    private boolean Validation() {
        boolean blResult = true;
        iMerchantID = StringUtils.ToInt(txtMerchantID.getText().toString(), -1);
        strPhone = txtPhone.getText().toString().trim();

        if (iMerchantID <= 0) {
            CommonUtils.showToask(thisContext, "请输入正确的商户ID");
            txtMerchantID.requestFocus();
            blResult = false;
        } else if (!StringUtils.isMobileNO(strPhone)) {
            CommonUtils.showToask(thisContext, "请输入正确的手机号");
            txtPhone.requestFocus();
            blResult = false;
        }

        return blResult;
    }

    // 按两次返回桌面
    private long longExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean blResult = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 2000 ms launches the home screen through ACTION_MAIN with
            // CATEGORY_HOME without finishing this activity. Both branches return true, so the
            // default back handling never runs.
            if ((System.currentTimeMillis() - longExitTime) <= 2000) {
                Intent mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(mIntent);
            } else {
                longExitTime = System.currentTimeMillis();
                CommonUtils.showToask(thisContext, "再按一次返回桌面");
            }
        } else {
            blResult = super.onKeyDown(keyCode, event);
        }
        return blResult;
    }


}
