/*
 * Shows one member's details and order history in two tabs picked by a radio group. initView reads
 * the User_ID extra, sets both UserData.Reload flags and checks the first radio button, which
 * fires RadioGroupListener; doPageInit then toggles the panel and list and calls PageInit.
 * PageInit records the tab in iPageIndex and, after the rights and network checks, starts the
 * matching async load, which runs only while its Reload flag is set and boolLoading is clear.
 * Results land in mMemberInfoList or mMemberOrderList and are drawn by CarList_Adapter and
 * OrderList_Adapter, while onResume reruns PageInit for the current tab.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Descripition 会员信息
 */
@EActivity(R.layout.userinfo)
public class Activity_UserInfo extends ActivityBase {

	/**
	 * Page indices passed to PageInit and kept in iPageIndex: 0 is the member panel, 1 the order
	 * list.
	 */
	private static final int ShowMemberMessage = 0;
	private static final int ShowOrderList = 1;
	
	/**
	 * Set while either request is running and cleared in each callback; both loaders check it
	 * first, so at most one request runs at a time.
	 */
	private boolean boolLoading;
	
	private String strUser_Id;
	/**
	 * Filled from the member-info response for the message and call buttons; empty until that load
	 * succeeds.
	 */
	private String strUserPhone;
	
	@ViewById ListView lvOrderList;
	@ViewById View svMemberMessage;
	@ViewById TextView txtUserID;
	@ViewById ImageView txtChat;
	@ViewById TextView txtUserPhone;
	@ViewById TextView txtDate;
	@ViewById TextView txtLastLogin;
	@ViewById TextView txtLastPayDate;
	@ViewById ImageView txtCall;
	@ViewById RadioGroup rdgOrderSelect;
	
	/**
	 * Tab last requested through PageInit; it starts at ShowMemberMessage and is what onResume and
	 * the member-info callback dispatch again.
	 */
	private int iPageIndex = 0;
	/**
	 * Paging state for the order request: P_Get stays true until the first successful response,
	 * P_Total and P_MaxCode echo back the server's iTotalRecords and sMaxCode, and P_Current
	 * counts pages already fetched.
	 */
	private boolean P_Get = true;
	private int P_Current = 0;
	private int P_Total = 0;
	private int P_MaxCode = 0;
	private int iDisplayLength = 10;
	private String strKeywords = "";
	
	/**
	 * Both stay null until loaded, and the adapters' getCount methods treat null as zero rows.
	 */
	private JSONArray mMemberInfoList;
	private JSONArray mMemberOrderList;
	
	@AfterViews
	void initView() {
		Init();
		
		strUser_Id = getIntent().getStringExtra("User_ID");
		// Without a member id nothing can be queried, so the screen closes at once.
		if(TextUtils.isEmpty(strUser_Id)) {
			CommonUtils.showToask(thisActivity, "会员ID无效");
			finish();
		} else {
			// The listener is attached before the button is checked below, so that check fires
			// onCheckedChanged and starts the first load.
			rdgOrderSelect.setOnCheckedChangeListener(RadioGroupListener);
			((ListView)findViewById(R.id.mlvCarList)).setAdapter(CarList_Adapter);
			lvOrderList.setAdapter(OrderList_Adapter);
			
			// Both shared flags are set so the first visit to each tab fetches its data whatever
			// state earlier screens left them in.
			UserData.Reload.Activity_MemberInfo = true;
			UserData.Reload.Activity_MemberOrder = true;
			
			((RadioButton)rdgOrderSelect.getChildAt(0)).setChecked(true);
		}
	}
	
	@Click({R.id.txtChat, R.id.txtSendMessage, R.id.txtCall})
	void OnClickListener(View v) {
		switch(v.getId()) {
		case R.id.txtChat:
			// The tag holds the member's User_ID, set by the member-info callback; it is null
			// until that load succeeds.
			APPUtils.ConversationInfo_To(thisActivity, 2, (String) v.getTag());
			break;
		case R.id.txtSendMessage:
			APPUtils.SendMessage(thisContext, strUserPhone);
			break;
		case R.id.txtCall:
			APPUtils.CallPhone(thisContext, strUserPhone);
			break;
		}
	}
	
	private void PageInit(int PageIndex) {
		// The tab is recorded even when the rights or network check fails, so a later onResume
		// retries the same tab.
		iPageIndex = PageIndex;
		
		if(APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext)) {
			switch(PageIndex) {
			case ShowMemberMessage: 
				loadingMemberInfo();
				break;
			case ShowOrderList:
				loadingOrderList();
				break;
			}
		}
	}
	
	/**
	 * 会员信息及车辆列表
	 */
	private void loadingMemberInfo() {
		if(UserData.Reload.Activity_MemberInfo) {
			// The flag is cleared before the boolLoading check, so if another request is running
			// this call sends nothing and the flag stays off.
			UserData.Reload.Activity_MemberInfo = false;
			if(!boolLoading) {
				boolLoading = true;
				
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>(){
					@Override
					public void onCallEarliest() throws Exception {
						mHeader.Loading_Show();
					}
				}, new Callable<ReturnValue>() {
	                public ReturnValue call() throws Exception {
	                	ContentValues params = new ContentValues();			
						params.put("user_id", strUser_Id);
						// Inside call(), the response's data object becomes ReturnObject only when
						// checkJSONObject reports no error.
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.api.example/mobile/biz/member/info", params);
						
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if(!retValue.HasError) {
							retValue.ReturnObject = jsonValue.optJSONObject("data");
						}
						return retValue;
	                };
	            }, new Callback<ReturnValue>() {
	                public void onCallback(ReturnValue pCallbackValue) {
						boolLoading = false;
						mHeader.Loading_Hide();
						// On error the toast is shown and the screen closes 1000 ms later.
						if(pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext, pCallbackValue.Message);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									thisActivity.finish();
								}
							}, 1000);
						} else {
							JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
							txtUserID.setText(jsonValue.optString("User_ID"));
							// Stored as the chat button's tag for OnClickListener.
							txtChat.setTag(jsonValue.optString("User_ID"));
							
							strUserPhone = jsonValue.optString("Phone");
							txtUserPhone.setText(strUserPhone);
							txtDate.setText(jsonValue.optString("Create_Date"));
							txtLastLogin.setText(jsonValue.optString("Login_Last_Date"));
							mMemberInfoList = jsonValue.optJSONArray("Car_List");
							
							// With no phone the call button is hidden, and no later load makes it
							// visible again.
							if(TextUtils.isEmpty(strUserPhone)) {
								txtCall.setVisibility(View.GONE);
							}
							
							CarList_Adapter.notifyDataSetChanged();
							// Dispatches the current tab again: on the member tab the flag is
							// already off so nothing reloads, while a switch to the order tab
							// during this fetch now gets its load because boolLoading is free.
							PageInit(iPageIndex);
						}
	                }
	            });
			}
		}
	}
	private BaseAdapter CarList_Adapter = new BaseAdapter() {
		public int getCount() {
			return mMemberInfoList == null ? 0 : mMemberInfoList.length();
		}

		public JSONObject getItem(int position) {
			return mMemberInfoList.optJSONObject(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject mValue = getItem(position);
			ViewHolder holder;
			// View recycling: a row is inflated once and its child views are cached in a
			// ViewHolder tag, so each visibility below must be set both ways for reused rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.userinfo_listview_carlist, null);
				holder.ItemBrand = (ImageView) convertView.findViewById(R.id.ItemBrand);
				holder.ItemName = (TextView) convertView.findViewById(R.id.ItemName);
				holder.ItemMileage = (TextView) convertView.findViewById(R.id.ItemMileage);
				holder.ItemIconCertification = convertView.findViewById(R.id.ItemIconCertification);
				holder.ItemIconOBD = convertView.findViewById(R.id.ItemIconOBD);
				holder.ItemIconDefault = convertView.findViewById(R.id.ItemIconDefault);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Brand, series and licence are joined with single spaces, so missing fields still
			// leave their separators.
			holder.ItemName.setText(mValue.optString("Brand_Name") + " " + mValue.optString("Line_Name") + " " + mValue.optString("License"));
			holder.ItemMileage.setText(APPUtils.CarName("", "", "", mValue.optString("Model_Name"), mValue.optString("ProductionYear"), mValue.optString("Displacement"), "", mValue.optString("Structure"), mValue.optString("Gearbox")));
			APPUtils.ImageLoad(true, false, mValue.optString("Brand_Photo"), holder.ItemBrand, -1, -1, true);
			
			// The OBD icon shows only for a car with an OBD_Code.
			if(TextUtils.isEmpty(mValue.optString("OBD_Code")))
				holder.ItemIconOBD.setVisibility(View.GONE);
			else
				holder.ItemIconOBD.setVisibility(View.VISIBLE);
			// optInt reads a missing IsDefault as 0, so the default icon is hidden; any nonzero
			// value shows it.
			switch(mValue.optInt("IsDefault")){
			case 0:
				holder.ItemIconDefault.setVisibility(View.GONE);
				break;
			default:
				holder.ItemIconDefault.setVisibility(View.VISIBLE);
				break;
			}
			
			return convertView;
		}
		class ViewHolder {
			ImageView ItemBrand;
			TextView ItemName;
			TextView ItemMileage;
			View ItemIconCertification;
			View ItemIconOBD;
			View ItemIconDefault;
		}
	};
	
	/**
	 * 订单列表
	 */
	private void loadingOrderList() {
		// The flag is cleared and the list replaced only when the request goes out; a tab switch
		// during the member-info fetch keeps the flag set, and that fetch's callback then loads
		// the order list.
		if(UserData.Reload.Activity_MemberOrder) {
			if(!boolLoading) {
				UserData.Reload.Activity_MemberOrder = false;
				// Each request starts a fresh array, so the list holds only the rows of the page
				// just fetched even though P_Current advances.
				mMemberOrderList = new JSONArray();
				boolLoading = true;
				
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>(){
					@Override
					public void onCallEarliest() throws Exception {
						mHeader.Loading_Show();
					}
				}, new Callable<ReturnValue>() {
	                public ReturnValue call() throws Exception {
	                	ContentValues params = new ContentValues();			
						// P_Get, P_Total and P_MaxCode are sent as they stand, then overwritten
						// from the response within this call; P_Current advances only in the
						// callback.
						params.put("P_Get", P_Get);
						params.put("P_Total", P_Total);
						params.put("P_MaxCode", P_MaxCode);
						// Offset of the next page: with P_Current 2 and iDisplayLength 10 it is
						// 20.
						params.put("iDisplayStart", P_Current * iDisplayLength);
						params.put("iDisplayLength", iDisplayLength);
						params.put("keywords", strKeywords);
						
						params.put("user_id", strUser_Id);
						
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.api.example/mobile/biz/member/order_list", params);
						
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if(!retValue.HasError) {
							jsonValue = jsonValue.optJSONObject("data");
							
							P_Get = false;
							P_Total = jsonValue.optInt("iTotalRecords");
							P_MaxCode = jsonValue.optInt("sMaxCode");
							
							retValue.ReturnObject = jsonValue.optJSONArray("aaData");
						}
						return retValue;
	                };
	            }, new Callback<ReturnValue>() {
	                public void onCallback(ReturnValue pCallbackValue) {
						boolLoading = false;
						mHeader.Loading_Hide();
						if(pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext, pCallbackValue.Message);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									thisActivity.finish();
								}
							}, 1000);
						} else {
							// Counted only after success, so the next request asks for the
							// following page.
							P_Current ++;
							
							JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
							// This page's rows are appended to the array created when the request
							// started.
							for(int i=0;i<jsonValue.length();i++) {
								mMemberOrderList.put(jsonValue.optJSONObject(i));
							}
							
							OrderList_Adapter.notifyDataSetChanged();
						}
	                }
	            });
			}
		}
	}
	private BaseAdapter OrderList_Adapter = new BaseAdapter() {
		public int getCount() {
			return mMemberOrderList == null ? 0 : mMemberOrderList.length();
		}

		public JSONObject getItem(int position) {
			return mMemberOrderList.optJSONObject(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject mValue = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.userinfo_listview_orderlist, null);
				holder.ItemOrderToInfo = convertView.findViewById(R.id.ItemOrderToInfo);
				holder.txtOrderType = (TextView) convertView.findViewById(R.id.ItemOrderType);
				holder.txtOrderDate = (IconTextView) convertView.findViewById(R.id.txtOrderDate);
				holder.txtStoreName = (IconTextView) convertView.findViewById(R.id.txtStoreName);
				
				holder.imgOrderBrand = (ImageView) convertView.findViewById(R.id.imgOrderBrand);
				
				holder.txtOrderPhone = (TextView) convertView.findViewById(R.id.txtOrderPhone);
				holder.txtOrderLicense = (TextView) convertView.findViewById(R.id.txtOrderLicense);
				holder.txtOrderAmt = (TextView) convertView.findViewById(R.id.txtOrderAmt);
				holder.ItemOrderToInfo.setOnClickListener(ToOrderStoreInfo_OnClick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The {fa-...} tokens are Iconify icon names, drawn as icons by icon-aware text views.
			holder.txtOrderType.setText("{fa-caret-right} " + mValue.optString("Title"));
			holder.txtOrderDate.setText("{fa-clock-o} " + mValue.optString("Create_Date"));
			holder.txtStoreName.setText("{fa-university} " + mValue.optString("Store_Name"));
			holder.txtOrderPhone.setText("{fa-phone-square} " + APPUtils.HidePhone(mValue.optString("Phone")));
			// Income_Amt is shown as sent, after the yuan sign.
			holder.txtOrderAmt.setText("￥" + mValue.optString("Income_Amt"));
			
			// A negative Car_ID means no car, so licence and brand logo are hidden; the else
			// branch shows them again on recycled rows.
			if(mValue.optInt("Car_ID") < 0) {
				holder.txtOrderLicense.setVisibility(View.GONE);
				holder.imgOrderBrand.setVisibility(View.GONE);
			} else {
				holder.txtOrderLicense.setVisibility(View.VISIBLE);
				holder.imgOrderBrand.setVisibility(View.VISIBLE);
				holder.txtOrderLicense.setText(mValue.optString("License"));
				APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"), holder.imgOrderBrand, -1, -1, true);
			}
			
			// Type 1 rows are green and tagged Order_ID/1; all others are dark blue and tagged
			// Order_ID/0, and ToOrderStoreInfo_OnClick uses that suffix to pick the target screen.
			if(mValue.optInt("Type") == 1) {
				holder.txtOrderType.setTextColor(thisActivity.getResources().getColor(R.color.ui_green));
				holder.ItemOrderToInfo.setTag(mValue.optString("Order_ID") + "/1");
			} else {
				holder.txtOrderType.setTextColor(thisActivity.getResources().getColor(R.color.ui_blue_dark));
				holder.ItemOrderToInfo.setTag(mValue.optString("Order_ID") + "/0");
			}
			
			return convertView;
		}
		class ViewHolder {
			View ItemOrderToInfo;
			TextView txtOrderType;
			IconTextView txtOrderDate;
			IconTextView txtStoreName;
			
			ImageView imgOrderBrand;
			
			TextView txtOrderPhone;
			TextView txtOrderLicense;
			TextView txtOrderAmt;
		}
	};
	
	/**
	 * Reads the row tag written in getView, such as 123/0, splits it on the slash into id 123 and
	 * flag 0, and calls OrderStoreInfo_To for flag 0 or OrderInfo_To for any other flag; a null
	 * tag does nothing.
	 */
	public View.OnClickListener ToOrderStoreInfo_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strOrderID = v.getTag() == null ? "" : v.getTag().toString();
			if(!strOrderID.equals("")) {
				String[] split = strOrderID.trim().split("/");
				if(split[1].equals("0")) {
					APPUtils.OrderStoreInfo_To(thisActivity, split[0]);
				} else {
					APPUtils.OrderInfo_To(thisActivity, split[0]);
				}
			}
		}
	};
	
	private void doPageInit() {
		// btnOrderStore shows the member panel and btnOrder the order list, each before its load
		// starts; any other id changes nothing.
		switch(rdgOrderSelect.getCheckedRadioButtonId()) {
		case R.id.btnOrderStore:
			svMemberMessage.setVisibility(View.VISIBLE);
			lvOrderList.setVisibility(View.GONE);
			PageInit(ShowMemberMessage);
			break;
		case R.id.btnOrder:
			svMemberMessage.setVisibility(View.GONE);
			lvOrderList.setVisibility(View.VISIBLE);
			PageInit(ShowOrderList);
			break;
		}
	}
	
	private RadioGroup.OnCheckedChangeListener RadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			doPageInit();
		}
	};
	
	/**
	 * Returning to the screen dispatches the current tab again, which fetches only if its
	 * UserData.Reload flag is set at that point.
	 */
	public void onResume() {
		super.onResume();
		PageInit(iPageIndex);
	}
}
