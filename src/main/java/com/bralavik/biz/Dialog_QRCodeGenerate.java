/*
 * Shows a QR code for either a store or an employee and fills the card beside it with that party's
 * details. onCreate reads Tag_ID and Type from the launching intent, encodes a tagged string into
 * the code bitmap, and then starts at most one of the two loaders, the one matching Type. Each
 * loader sends a query and keeps the "data" object of the reply. A callback then writes the name,
 * phone, third line and photo into the shared views, or shows the error and closes the screen.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import koc.common.module.Module_CircleImageView;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_QRCodeGenerate extends ActivityBase {
	/**
	 * Accepted values of the Type extra. Any other value leaves the screen with no generated code
	 * and no loaded details, including the -1 default used when the extra is missing.
	 */
	public static int STOREINFO_TYPE = 1;	// 识别店铺信息
	public static int EMPLOYEEINFO_TYPE = 2; // 识别技师信息
	
	private TextView txtContent, txtStoreName, txtStorePhone, txtStoreAddress;
	private Module_CircleImageView imgStorePhoto;

	/**
	 * Both come from intent extras and default to -1 when absent. Tag_ID is embedded in the code
	 * text, and for stores it is also sent as store_id.
	 */
	private int Tag_ID, Type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrcodegen);
        Init();
        
        Tag_ID = getIntent().getIntExtra("Tag_ID", -1);
        Type = getIntent().getIntExtra("Type", -1);
        
        // Tapping either the close text or the outer layout dismisses the dialog through the base
        // class's Back_OnClick.
        findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
        findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
        
        txtStoreName = (TextView) findViewById(R.id.txtStoreName);
        txtStorePhone = (TextView) findViewById(R.id.txtStorePhone);
        txtStoreAddress = (TextView) findViewById(R.id.txtStoreAddress);
        txtContent = (TextView) findViewById(R.id.txtContent);
        imgStorePhoto = (Module_CircleImageView) findViewById(R.id.imgStorePhoto);
        ImageView imgQRCode = (ImageView) findViewById(R.id.imgQRCode);
        
        Bitmap bitmap = null;
        if(Type == STOREINFO_TYPE){
        	// For Tag_ID 15 the encoded text is #STOREINFO#15&-1#.
        	bitmap = APPUtils.CreateBitmap("#STOREINFO#" + Tag_ID + "&-1#", 300, 300);
        	txtContent.setText("扫描二维码进入店铺");
        	PageInit();
        }
        if(Type == EMPLOYEEINFO_TYPE){
        	// For Tag_ID 15 this encodes #EMPLOYEEINFO#15#, without the &-1 part used for stores.
        	bitmap = APPUtils.CreateBitmap("#EMPLOYEEINFO#" + Tag_ID + "#", 300, 300);
        	txtContent.setText("扫描二维码添加技师好友");
        	PageInitEmployee();
        }
        // bitmap is still null when Type matches neither constant, and the image view then keeps
        // whatever the layout gave it.
        if (bitmap != null) {
        	imgQRCode.setImageBitmap(bitmap);
        }
    }
    
    /**
     * Loads the store shown in the code. Without network no request is made, and the text views
     * keep their layout text.
     */
    private void PageInit() {
    	if (APPUtils.Network_Check(thisContext)) {
    		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
 				@Override
 				public void onCallEarliest() throws Exception {
 				}
 			}, new Callable<ReturnValue>() {
 				@Override
 				public ReturnValue call() throws Exception {
 					ContentValues params = new ContentValues();
 					params.put("store_id", Tag_ID);
 					
 					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.example/mobile/biz/store/info", params);
 					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
 					// Only a reply that passes checkJSONObject has its data object unwrapped.
 					// Otherwise the ReturnValue carries the error message on to the callback.
 					if (!retValue.HasError) {
 						retValue.ReturnObject = jsonValue.optJSONObject("data");
 					}
 					return retValue;
 				}
 			}, new Callback<ReturnValue>() {
 				@Override
 				public void onCallback(ReturnValue pCallbackValue) throws JSONException {
 					// A failed query shows the message and closes the dialog instead of leaving a
 					// code beside an empty card.
 					if (pCallbackValue.HasError) {
 						CommonUtils.showToask(thisContext, pCallbackValue.Message);
 						finish();
 					} else {
 						JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
 						
 						txtStoreName.setText(jsonValue.optString("Store_Name"));
 						txtStorePhone.setText(jsonValue.optString("Phone"));
 						txtStoreAddress.setText(jsonValue.optString("Address"));
 						LeancloudPhotoUtils.displayImageOnNetwork(imgStorePhoto, jsonValue.optString("Photo"), APPUtils.CreateNewUrl());
 					}
 				}
 			});
    	}
    }
    /**
     * Same flow as PageInit but against the employee endpoint. The request sends
     * UserData.Employee_ID as employee_id, and the third line shows Position instead of Address.
     */
    private void PageInitEmployee() {
    	if (APPUtils.Network_Check(thisContext)) {
    		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
 				@Override
 				public void onCallEarliest() throws Exception {
 				}
 			}, new Callable<ReturnValue>() {
 				@Override
 				public ReturnValue call() throws Exception {
 					ContentValues params = new ContentValues();
 					params.put("employee_id", UserData.Employee_ID);
 					
 					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.example/mobile/biz/employee/info", params);
 					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
 					if (!retValue.HasError) {
 						jsonValue = jsonValue.optJSONObject("data"); 
 						retValue.ReturnObject = jsonValue;
 					}
 					return retValue;
 				}
 			}, new Callback<ReturnValue>() {
 				@Override
 				public void onCallback(ReturnValue pCallbackValue) throws JSONException {
 					if (pCallbackValue.HasError) {
 						CommonUtils.showToask(thisContext, pCallbackValue.Message);
 						finish();
 					} else {
 						JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
 						
 						txtStoreName.setText(jsonValue.optString("RealName"));
 						txtStorePhone.setText(jsonValue.optString("Phone"));
 						txtStoreAddress.setText(jsonValue.optString("Position"));
 						LeancloudPhotoUtils.displayImageOnNetwork(imgStorePhoto, jsonValue.optString("Photo"), APPUtils.CreateNewUrl());
 					}
 				}
 			});
    	}
    }
    
}
