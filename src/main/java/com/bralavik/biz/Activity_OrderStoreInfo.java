/*
 * Shows one order identified by the OrderID extra: service, store, amounts, masked customer phone,
 * completion mark and the customer's car. initView checks the ID and sets
 * UserData.Reload.Activity_OrderStoreInfo; onResume calls PageInit, which fetches the order off
 * the UI thread and fills the views in the callback. The member entry and the phone open further
 * actions using the User_ID and unmasked phone stored as view tags.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.text.DecimalFormat;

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

@EActivity(R.layout.orderstoreinfo)
public class Activity_OrderStoreInfo extends ActivityBase
{
	//////////////////////////////////////////////////////////////////////////////////////

	@ViewById TextView     txtServiceName;
	@ViewById TextView     txtStoreName;
	@ViewById TextView     txtServiceID;
	@ViewById TextView     txtDate;

	@ViewById TextView     txtServiceAmt;
	@ViewById TextView     txtAmt;
	@ViewById IconTextView txtUserPhone;
	@ViewById IconTextView txtToUserInfo;

	@ViewById IconTextView txtCommentAppraisal;
	@ViewById TextView     txtCommentMessage;

	@ViewById TextView     txtUserCar;
	@ViewById ImageView    imgUserCarLogo;

	//////////////////////////////////////////////////////////////////////////////////////

	private String strOrderID;

	//////////////////////////////////////////////////////////////////////////////////////

	private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener()
	{
		// The listener is attached only after the tag is set from the response, so the tag holds
		// that order's User_ID.
		@Override
		public void onClick(View v)
		{
			APPUtils.MemberInfo_To(thisActivity,(String)v.getTag());
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////

	@AfterViews
	void initView()
	{
		Init();

		strOrderID = getIntent().getStringExtra("OrderID");

		// An empty or missing OrderID shows a toast and finishes; finish() does not leave this
		// method, so the flag below is still set.
		if (TextUtils.isEmpty(strOrderID))
		{
			CommonUtils.showToask(thisContext, "无效订单");
			finish();
		}

		UserData.Reload.Activity_OrderStoreInfo = true;
	}

	private void PageInit()
	{
		// The flag is checked first and cleared only once the network check passes, so a resume
		// with the network down leaves the load pending for the next resume.
		if (APPUtils.RightCode_Check(thisActivity) && UserData.Reload.Activity_OrderStoreInfo)
		{
			if (APPUtils.Network_Check(thisContext))
			{
				UserData.Reload.Activity_OrderStoreInfo = false;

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
							// Only the order ID is sent; the response's data object reaches the
							// callback as ReturnObject.
							params.put("order_id", strOrderID);

							String strUrl = "https://api.shop.example/mobile/biz/order/info";
							JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strUrl, params);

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


								txtServiceName.setText(jsonValue.optString("Service_Name"));
								txtStoreName.setText(jsonValue.optString("Consignee_Name"));
								txtServiceID.setText(jsonValue.optString("Order_ID"));
								txtDate.setText(jsonValue.optString("Create_Date"));

								// Total_Amt and Service_Cost both go through DecimalFormat "0.00",
								// so 50 shows as "￥ 50.00".
								txtServiceAmt.setText("￥ " + new DecimalFormat("0.00").format(jsonValue.optDouble("Total_Amt")));
								txtAmt.setText("￥ " + new DecimalFormat("0.00").format(jsonValue.optDouble("Service_Cost")));
								txtUserPhone.setText("{fa-phone} " + APPUtils.HidePhone(jsonValue.optString("User_Phone")));

								// Read by MemberInfo_To_OnClickListener, which is attached further
								// down, after this tag is set.
								txtToUserInfo.setTag(jsonValue.optString("User_ID"));

								// Status is a nested object; only Value 1 shows the completion
								// image, and other values leave its visibility as the layout sets
								// it.
								int intStatus = jsonValue.optJSONObject("Status").optInt("Value");
								if (intStatus == 1)
								{
									findViewById(R.id.imgOrderComplete).setVisibility(View.VISIBLE);
								}

								txtToUserInfo.setOnClickListener(MemberInfo_To_OnClickListener);

								// The displayed text is masked by HidePhone, so the raw number
								// goes into the tag for APPUtils.CallPhone_OnClickListener.
								View phone = findViewById(R.id.txtUserPhone);
								phone.setTag(jsonValue.optString("User_Phone"));
								phone.setOnClickListener(APPUtils.CallPhone_OnClickListener);

								APPUtils.ImageLoad(true,false,jsonValue.optString("Brand_Photo"),imgUserCarLogo,-1,-1,true);

								// CarName gets empty strings in the second, fourth and seventh
								// positions; the other arguments come from the response.
								txtUserCar.setText(APPUtils.CarName(
										jsonValue.optString("Brand_Name"),
										"",
										jsonValue.optString("Line_Name"),
										"",
										jsonValue.optString("ProductionYear"),
										jsonValue.optString("Displacement"),
										"",
										jsonValue.optString("Structure"),
										jsonValue.optString("Gearbox")));
							}
						}
					});
			}
		}
	}

	/**
	 * The flag is set only in initView and is cleared once the network check passes, so later
	 * resumes do not refetch, even after a failed request.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		PageInit();
	}
}
