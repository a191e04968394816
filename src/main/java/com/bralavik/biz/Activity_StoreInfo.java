package com.bralavik.biz;

import android.content.ContentValues;
import android.widget.ImageView;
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
import org.json.JSONObject;

/**
 * Details of the current store (UserData.Store_ID).
 */
@EActivity(R.layout.storeinfo)
public class Activity_StoreInfo extends ActivityBase
{
	@ViewById TextView  txtStoreName;
	@ViewById TextView  txtStorePhone;
	@ViewById TextView  txtStoreAddress;
	@ViewById ImageView imgStorePhoto;

	@AfterViews
	void initView()
	{
		Init();

		UserData.Reload.Activity_StoreInfo = true;
	}

	private void PageInit()
	{
		if (APPUtils.RightCode_Check(thisActivity) && UserData.Reload.Activity_StoreInfo)
		{
			UserData.Reload.Activity_StoreInfo = false;

			if (APPUtils.Network_Check(thisContext))
			{
				AsyncTaskUtils.doAsync(
					new CallEarliest<ReturnValue>()
					{
						@Override
						public void onCallEarliest() throws Exception
						{
							mHeader.Loading_Show();
						}
					},

					new Callable<ReturnValue>()
					{
						@Override
						public ReturnValue call() throws Exception
						{
							ContentValues params = new ContentValues();
							params.put("store_id", UserData.Store_ID);

							JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, InterfaceUtils.URL.Store_Info, params);
							ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
							if (!retValue.HasError)
							{
								retValue.ReturnObject = jsonValue.optJSONObject("data");
							}

							return retValue;
						}
					},

					new Callback<ReturnValue>()
					{
						@Override
						public void onCallback(ReturnValue pCallbackValue)
						{
							mHeader.Loading_Hide();

							if (pCallbackValue.HasError)
							{
								CommonUtils.showToask(thisContext, pCallbackValue.Message);
							}
							else
							{
								JSONObject jsonValue = (JSONObject)pCallbackValue.ReturnObject;

								txtStoreName.setText(jsonValue.optString("Store_Name"));
								txtStorePhone.setText(jsonValue.optString("Phone"));
								txtStoreAddress.setText(jsonValue.optString("Address"));
								APPUtils.ImageLoad(true, false, jsonValue.optString("Photo"), imgStorePhoto, -1, -1, true);
							}
						}
					});
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PageInit();
	}
}
