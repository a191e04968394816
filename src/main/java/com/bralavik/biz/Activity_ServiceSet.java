/*
 * Shows a store's services, grouped under grade headings, with a row of eight grade filter buttons
 * above the list. Each time the activity resumes, it checks the network and a shared reload flag;
 * if both allow it, it fetches the service list in the background and keeps the result in
 * arrService. Choosing a filter button rebuilds the list from that cached array without another
 * network call. Tapping a service opens the service editor with the service id and grade taken
 * from the tapped view's tag.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity (R.layout.serviceset) // 商家服务管理
public class Activity_ServiceSet extends ActivityBase
{
	// This runs during creation, before the first onResume, so setting the reload flag here makes
	// the first PageInit fetch data.
	@AfterViews void init()
	{
		Init();
		// [ 设置服务类型图片源, 还有选中ID ]
		int[][] arrServiceType = new int[][]
		{
			{ -1, R.drawable.storeinfo_servicetype_select_0 },
			{ 1, R.drawable.storeinfo_servicetype_select_1 },
			{ 2, R.drawable.storeinfo_servicetype_select_2 },
			{ 4, R.drawable.storeinfo_servicetype_select_4 },
			{ 8, R.drawable.storeinfo_servicetype_select_8 },
			{ 16, R.drawable.storeinfo_servicetype_select_16 },
			{ 32, R.drawable.storeinfo_servicetype_select_32 },
			{ 64, R.drawable.storeinfo_servicetype_select_64 },
		};
		// 遍历固定的服务类型, 绑定显示控件[八个]
		for (int[] ThisValue : arrServiceType)
		{
			// Each button gets its own inflated view with no parent; it is attached to
			// linServiceType at the end of the loop.
			View vServiceType = View.inflate(thisContext, R.layout.serviceset_servicetype, null);
			RadioButton button = (RadioButton) vServiceType.findViewById(R.id.rbStoreServiceType);
			button.setBackgroundResource(ThisValue[1]);
			// The grade is stored as a boxed Integer; StoreServiceType_OnClickListener casts the
			// tag back to Integer.
			vServiceType.setTag(ThisValue[0]);
			vServiceType.setOnClickListener(StoreServiceType_OnClickListener);
			// intServiceType starts at -1, so the "all" button is the one checked at first.
			if (intServiceType == ThisValue[0])
			{
				button.setChecked(true);
			}
			linServiceType.addView(vServiceType);
		}
		// 设置Reload状态
		UserData.Reload.Activity_ServiceSet = true;
	}

	@Click(value = { R.id.txtServiceAdd, R.id.txtHeader_Add }) void AddService_To(View v)
	{
		// 前往服务编缉界面
		APPUtils.ServiceAdd_To(thisActivity);
	}

	// Local filter: -1 (or any value up to 0) shows every grade; 1, 2, 4 … 64 show one grade only.
	private int intServiceType = -1;
	private boolean P_Get = true;
	// Sent as the iDisplayLength query parameter.
	private int iDisplayLength = 20;
	// Sent as service_grade; it stays -1 here, so the server returns every grade and filtering is
	// done locally.
	private int intService_Grade = -1;
	// Written on the background thread and read in the callback, and only after a successful
	// query.
	private JSONObject mStore;
	private JSONArray arrService;
	private void PageInit()
	{
		// 检测RELOAD和网络状态
		if (APPUtils.Network_Check(thisContext) && UserData.Reload.Activity_ServiceSet)
		{
			// The flag is cleared before the request starts, so later resumes skip the fetch until
			// the flag is set true again.
			UserData.Reload.Activity_ServiceSet = false;
			// 异步通讯
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>()
			{
				@Override public void onCallEarliest() throws Exception
				{
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>()
			{
				@Override public ReturnValue call() throws Exception
				{
					ContentValues params = new ContentValues();
					params.put("P_Get", "true");
					params.put("iDisplayLength", iDisplayLength);
					params.put("store_id", UserData.Store_ID);
					params.put("service_grade", intService_Grade); // -1显示全部
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://api.example/mobile/biz/store/service_list", params);
					// checkJSONObject decides HasError; mStore is assigned only when there is no
					// error.
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (!retValue.HasError)
					{
						mStore = jsonValue.getJSONObject("data");
					}
					return retValue;
				}
			}, new Callback<ReturnValue>()
			{
				@Override public void onCallback(ReturnValue pCallbackValue)
				{
					mHeader.Loading_Hide();
					if (pCallbackValue.HasError)
					{
						// On failure, the message is shown and the activity closes, so there is no
						// empty screen to retry from.
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
						finish();
					}
					else
					{
						// If aaData is missing, optJSONArray returns null, and bindServiceTypeView
						// then leaves the list empty.
						arrService = mStore.optJSONArray("aaData");
						bindServiceTypeView();
					}
				}
			});
		}
	}

	// [ 类型列表词典, 第一项是全部的标题名, 后七项是对应的类型名 ]
	private String[] arrGradeName = new String[] { "所有", "保养", "洗车", "美容", "换胎", "漆面", "修理", "救援" };

	// Rebuilds linServiceList from arrService. In "all" mode, a new headed block starts whenever a
	// row's grade differs from the previous row's grade. For example, grades [1,1,4] give a "保养"
	// block with two items and a "美容" block with one. Grades [1,4,1] give three blocks, because
	// only adjacent rows are merged.
	private void bindServiceTypeView()
	{
		// 首先清空
		linServiceList.removeAllViews();
		// 数据未加载时不绑定
		if (arrService != null && arrService.length() > 0)
		{
			// 全部项
			if (intServiceType <= 0)
			{
				// The -1 starting value makes the first row differ (a missing grade reads as 0),
				// so that row opens a new block.
				int intCategory_ID = -1;
				View vServiceItem = View.inflate(thisContext, R.layout.serviceset_temp_servicelist, null);
				LinearLayout ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);
				for (int i = 0; i < arrService.length(); i++)
				{
					JSONObject jsonService = arrService.optJSONObject(i);
					// 切换类型
					if (jsonService.optInt("Service_Grade") != intCategory_ID)
					{
						vServiceItem = View.inflate(thisContext, R.layout.serviceset_temp_servicelist, null);
						ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);
						TextView ItemCategoryName = (TextView) vServiceItem.findViewById(R.id.ItemCategoryName);
						setItemCategoryName(jsonService.optInt("Service_Grade"), ItemCategoryName);
					}
					// 子项
					View vServiceItem_Sub = View.inflate(thisContext, R.layout.serviceset_temp_servicelist_item, null);
					((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceName)).setText(jsonService.optString("Service_Name"));
					((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceDescription)).setText(jsonService.optString("Description"));
					TextView ItemServicetvpay = (TextView) vServiceItem_Sub.findViewById(R.id.ItemServicetvpay);
					TextView ItemPrice = (TextView) vServiceItem_Sub.findViewById(R.id.ItemPrice);
					TextView ItemCurrency = (TextView) vServiceItem_Sub.findViewById(R.id.ItemCurrency);
					// 判断价格类型
					switch (jsonService.optInt("Price_Type"))
					{
					// Price type 1 shows Price. Currency is formatted with strike-through but then
					// hidden. For other types, the price views keep their layout defaults.
					case 1:
						ItemPrice.setText("￥" + jsonService.optString("Price"));
						ItemCurrency.setText("￥" + jsonService.optString("Currency"));
						ItemCurrency.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						ItemCurrency.setVisibility(View.GONE);
						break;
					case 2:
						ItemPrice.setText("￥" + jsonService.optString("Price_Range"));
						ItemCurrency.setVisibility(View.GONE);
						break;
					}
					View ItemServiceSet = vServiceItem_Sub.findViewById(R.id.ItemServiceSet);
					// The tag has the form "id#grade", for example "12#4";
					// SetService_OnClickListener splits it back into its two parts.
					ItemServiceSet.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));
					ItemServicetvpay.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade")); // [ 绑定支付按钮 ]
					ItemServicetvpay.setOnClickListener(SetService_OnClickListener);
					ItemServiceSet.setOnClickListener(SetService_OnClickListener);
					// 最后添加
					ItemList.addView(vServiceItem_Sub);
					// 最后添加大框
					if (jsonService.optInt("Service_Grade") != intCategory_ID)
					{
						linServiceList.addView(vServiceItem);
					}
					// This must be updated after the add check above, or the new block would never
					// be attached.
					intCategory_ID = jsonService.optInt("Service_Grade");
				}
			}
			// 指定项
			else
			{
				View vServiceItem = View.inflate(thisContext, R.layout.serviceset_temp_servicelist, null);
				LinearLayout ItemList = (LinearLayout) vServiceItem.findViewById(R.id.ItemList);
				TextView ItemCategoryName = (TextView) vServiceItem.findViewById(R.id.ItemCategoryName);
				// The heading comes from the selected filter, not from the rows.
				setItemCategoryName(intServiceType, ItemCategoryName);
				int intChildViewCount = 0;
				for (int i = 0; i < arrService.length(); i++)
				{
					JSONObject jsonService = arrService.optJSONObject(i);
					if (jsonService.optInt("Service_Grade") == intServiceType)
					{
						// 子项
						View vServiceItem_Sub = View.inflate(thisContext, R.layout.serviceset_temp_servicelist_item, null);
						((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceName)).setText(jsonService.optString("Service_Name"));
						((TextView) vServiceItem_Sub.findViewById(R.id.ItemServiceDescription)).setText(jsonService.optString("Description"));
						TextView ItemServicetvpay = (TextView) vServiceItem_Sub.findViewById(R.id.ItemServicetvpay);
						TextView ItemPrice = (TextView) vServiceItem_Sub.findViewById(R.id.ItemPrice);
						TextView ItemCurrency = (TextView) vServiceItem_Sub.findViewById(R.id.ItemCurrency);
						// 判断价格类型
						switch (jsonService.optInt("Price_Type"))
						{
						case 1:
							ItemPrice.setText("￥" + jsonService.optString("Price"));
							ItemCurrency.setText("￥" + jsonService.optString("Currency"));
							ItemCurrency.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
							ItemCurrency.setVisibility(View.GONE);
							break;
						case 2:
							ItemPrice.setText("￥" + jsonService.optString("Price_Range"));
							ItemCurrency.setVisibility(View.GONE);
							break;
						}
						View ItemServiceSet = vServiceItem_Sub.findViewById(R.id.ItemServiceSet);
						ItemServiceSet.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade"));
						ItemServicetvpay.setTag(jsonService.optInt("Service_ID") + "#" + jsonService.optInt("Service_Grade")); // [ 绑定支付按钮 ]
						ItemServicetvpay.setOnClickListener(SetService_OnClickListener);
						ItemServiceSet.setOnClickListener(SetService_OnClickListener);
						// 最后添加
						ItemList.addView(vServiceItem_Sub);
						intChildViewCount++;
					}
				}
				// 最后添加大框
				if (intChildViewCount > 0)
				{
					linServiceList.addView(vServiceItem);
				}
			}
		}
	}

	// [ 根据服务类型设置分类名称 ]
	private void setItemCategoryName(int Type, TextView ItemCategoryName)
	{
		// Grade 2^k maps to name index k+1, and -1 maps to index 0. Any other grade leaves the
		// heading text unchanged.
		switch (Type)
		{
		case -1:
			ItemCategoryName.setText(arrGradeName[0]);
			break;
		case 1:
			ItemCategoryName.setText(arrGradeName[1]);
			break;
		case 2:
			ItemCategoryName.setText(arrGradeName[2]);
			break;
		case 4:
			ItemCategoryName.setText(arrGradeName[3]);
			break;
		case 8:
			ItemCategoryName.setText(arrGradeName[4]);
			break;
		case 16:
			ItemCategoryName.setText(arrGradeName[5]);
			break;
		case 32:
			ItemCategoryName.setText(arrGradeName[6]);
			break;
		case 64:
			ItemCategoryName.setText(arrGradeName[7]);
			break;
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Refetches only when the reload flag is true; otherwise the list shown earlier stays as
		// it is.
		PageInit();
	}

	// [ 服务类型选择变化事件 ]
	private View.OnClickListener StoreServiceType_OnClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			// The tag is the Integer grade set in init.
			intServiceType = (Integer) v.getTag();
			// [ 设置所有选种项为False ]
			for (int i = 0; i < linServiceType.getChildCount(); i++)
			{
				View childAt = linServiceType.getChildAt(i);
				((RadioButton) childAt.findViewById(R.id.rbStoreServiceType)).setChecked(false);
			}
			((RadioButton) v.findViewById(R.id.rbStoreServiceType)).setChecked(true);
			// Uses the cached arrService; no network request is made.
			bindServiceTypeView();
		}
	};

	// [ 进入商家服务明细 ]
	private View.OnClickListener SetService_OnClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			String[] arr = ((String) v.getTag()).split("#");
			// Tags without exactly one "#" are ignored. Both parts come from optInt, so parseInt
			// receives digits, possibly with a minus sign.
			if (arr.length == 2)
			{
				APPUtils.ServiceAdd_To(thisActivity, Integer.parseInt(arr[0]), Integer.parseInt(arr[1])); // 服务详情
			}
		}
	};

	// Injected by AndroidAnnotations from the view with the same id name.
	@ViewById LinearLayout linServiceType;
	@ViewById LinearLayout linServiceList;
	@ViewById View txtHeader_Add;
	@ViewById View txtServiceAdd;

}
