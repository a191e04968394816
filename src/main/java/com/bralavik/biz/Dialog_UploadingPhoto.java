package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.leancloud.LeancloudImageUtils;
import com.leancloud.LeancloudPhotoUtils;
import com.leancloud.ProviderPathUtils;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.io.File;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.cache.FileCache;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONObject;

public class Dialog_UploadingPhoto extends ActivityBase {
	private int id;
	private String imageCacheDir = new FileCache(thisContext).getCacheDir()
			+ "image/";
	private String localImagePath = ""; // 本地操作的图片路径
	private String key = "";
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_upload_photo);
		Init();
		key = getIntent().getStringExtra("key");
		id = getIntent().getIntExtra(key, -1);
		url = getIntent().getStringExtra("url");

		findViewById(R.id.relMain).setOnClickListener(Button_OnClick);
		findViewById(R.id.txtClose).setOnClickListener(Button_OnClick);

		findViewById(R.id.txtAddCameraBtn).setOnClickListener(
				Camera_Uploading_OnClickListener);
		findViewById(R.id.txtAddPhotoBtn).setOnClickListener(
				Photo_Uploading_OnClickListener);
	}

	private View.OnClickListener Camera_Uploading_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 文件准备，存储位置
			new File(imageCacheDir).mkdirs();
			localImagePath = imageCacheDir + "picture_"
					+ System.currentTimeMillis() + ".png";

			APPUtils.SystemCamera_To(thisActivity, localImagePath);

		}
	};
	
	private View.OnClickListener Photo_Uploading_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			APPUtils.SystemPhoto_To(thisActivity);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1111:
				// 判断获取图片Intent是否为空
				if (intent == null) {
					CommonUtils.showToask(thisContext, "return intent is null");
					break;
				}
				Uri uri = intent.getData();

				// 查询选择图片
				String localSelectPath = ProviderPathUtils.getPath(
						thisActivity, uri);
				String newPhotoPath = new File(imageCacheDir, LeancloudImageUtils.uuid()
						+ ".png").getAbsolutePath();

				//压缩图片
				LeancloudPhotoUtils.compressImage(localSelectPath, newPhotoPath);

				// 上传到Web服务器
				UploadingWeb(newPhotoPath);
				break;
			case 1112:

				if (intent == null) {
					CommonUtils.showToask(thisContext, "return intent is null");
					break;
				}

				uri = intent.getData();
				int takeFlags = intent.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// 完成持久化授权
				getContentResolver().takePersistableUriPermission(uri,
						takeFlags);
				// 查询选择图片
				localSelectPath = ProviderPathUtils.getPath(thisActivity, uri);
				newPhotoPath = new File(imageCacheDir, LeancloudImageUtils.uuid()
						+ ".png").getAbsolutePath();

				//压缩图片
				LeancloudPhotoUtils.compressImage(localSelectPath, newPhotoPath);

				// 上传到Web服务器
				UploadingWeb(newPhotoPath);
				break;
				
			case 1113:
				//从摄像头获取返回信息
				newPhotoPath = new File(imageCacheDir, LeancloudImageUtils.uuid()
						+ ".png").getAbsolutePath();

				// 压缩图片
				LeancloudPhotoUtils.compressImage(localImagePath, newPhotoPath);
				
				// 上传到Web服务器
				UploadingWeb(newPhotoPath);
				

				break;
			}
		}
	}


	private void UploadingWeb(final String path) {
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				params.put(key, id);
				params.put("file|Filedata", path);
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, url, params);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if (!retValue.HasError) {
					retValue =  InterfaceUtils.User_Info(thisContext);
				}

				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisActivity, pCallbackValue.Message);
				} else {
					UserData.Reload.Activity_EmployeeList = true;
					UserData.Reload.Activity_EmployeeInfo = true;
					finish();
				}
			}
		});
	}

	private View.OnClickListener Button_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			intent = new Intent();
			switch (v.getId()) {
			case R.id.txtEnter:
				setResult(RESULT_OK, intent);
				break;
			default:
				setResult(RESULT_CANCELED, intent);
				break;
			}
			finish();
		}
	};
}
