/*
 * Shows the signed-in employee's name, phone, position and photo. Each onResume calls PageInit,
 * which fetches employee/info for UserData.Employee_ID behind a network check and the boolLoading
 * guard, showing the header loading indicator meanwhile. Tapping the user header opens the photo
 * upload screen, and the reload on resume refreshes the data on return. Cancel, save and the
 * header action button all just close the screen.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leancloud.LeancloudPhotoUtils;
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
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.mysetting)
public class Activity_MySetting extends ActivityBase {

    @ViewById
    TextView txtName;
    @ViewById
    TextView txtPhone;
    @ViewById
    TextView txtPosition;
    @ViewById
    ImageView imgPhoto;

    /**
     * Set while the info request runs so overlapping resumes do not start a second request;
     * cleared in the callback.
     */
    private boolean boolLoading = false;

    @Click(R.id.txtHeader_User)
    void UpdatePhoto() {
        APPUtils.UploadPhoto_To(thisActivity, "http://cgi.service.example/mobile/biz/employee/photo", "employee_id", UserData.Employee_ID);
    }

    @Click({R.id.txtCancel, R.id.txtSave, R.id.txtHeader_Enter})
    void Btn_Listener(View v) {
        switch (v.getId()) {
            case R.id.txtCancel: {// 取消
                finish();
            }
            break;
            case R.id.txtSave: {// 保存
                finish();
            }
            break;
            case R.id.txtHeader_Enter: {// 操作
                finish();
            }
            break;
            default:
                break;
        }
    }

    @AfterViews
    void initView() {
        Init();
    }

    private void PageInit() {
        if (!APPUtils.Network_Check(thisContext)) {
            return;
        }
        if (boolLoading) {
            return;
        }
        boolLoading = true;

        AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
            @Override
            public void onCallEarliest() throws Exception {
                mHeader.Loading_Show();
            }
        }, new Callable<ReturnValue>() {
            @Override
            public ReturnValue call() throws Exception {
                ContentValues params = new ContentValues();
                params.put("employee_id", UserData.Employee_ID);

                String strURL = "http://cgi.service.example/mobile/biz/employee/info";
                JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strURL, params);
                ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
                // On success the "data" object is stored as ReturnObject, and the callback casts
                // it back to JSONObject.
                if (!retValue.HasError) {
                    jsonValue = jsonValue.optJSONObject("data");
                    retValue.ReturnObject = jsonValue;
                }
                return retValue;
            }
        }, new Callback<ReturnValue>() {
            @Override
            public void onCallback(ReturnValue pCallbackValue) {
                // The flag is cleared and the indicator hidden before the error check, so both
                // happen on success and failure alike.
                boolLoading = false;
                mHeader.Loading_Hide();
                if (pCallbackValue.HasError) {
                    CommonUtils.showToask(thisContext, pCallbackValue.Message);
                    // On failure the toast is shown, then the screen closes after 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            thisActivity.finish();
                        }
                    }, 1000);
                } else {
                    JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
                    // 名称
                    txtName.setText(jsonValue.optString("RealName"));
                    // 手机号
                    txtPhone.setText(jsonValue.optString("Phone"));
                    // 职位
                    txtPosition.setText(jsonValue.optString("Position"));
                    // 头像
                    LeancloudPhotoUtils.displayImageOnNetwork(imgPhoto, jsonValue.optString("Photo"), APPUtils.CreateNewUrl());
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Runs each time the screen comes to the front, so the info is fetched again after
        // returning from the photo upload.
        super.onResume();

        PageInit();
    }
}
