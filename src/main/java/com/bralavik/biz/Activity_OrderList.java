/*
 * Shows order rows as date-grouped sections in a pinned-header list, loaded page by page from the
 * order list endpoint. PageInit resets the paging state and starts PageData. PageData fetches one
 * page of 20 rows off the UI thread and appends it to mOrderList; addListTag then regroups every
 * loaded row into per-day sections with a count and amount total, which the adapter draws. Loads
 * are gated by the shared flag UserData.Reload.Activity_OrderList: callers set it before calling
 * PageInit or PageData, and PageData clears it. A slide-in filter panel edits the date range,
 * member phone and licence, and the header search sets a keyword; both restart from page 0.
 * Tapping a row opens one of two detail screens depending on the row's service grade.
 */
package com.bralavik.biz;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import java.util.ArrayList;
import java.util.List;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.module.Module_PinnedHeaderListView;
import koc.common.module.Module_SectionedBaseAdapter;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.orderlist)
public class Activity_OrderList extends ActivityBase
{
	// 页面动画
	@AnimationRes(R.anim.push_right_in)	Animation	anMakeIn;
	/**
	 * anMakeIn plays when the filter panel opens, and this one when it closes by confirm, cancel
	 * or a tap on the mask.
	 */
	@AnimationRes(R.anim.push_right_out)Animation	anMakeOut;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@ViewById	Module_PinnedHeaderListView	lvList; /** 列表显示*/

	/**
	 * vFilterContent and vFilterMark are always shown and hidden together; tapping the mask closes
	 * the panel and discards unconfirmed edits.
	 */
	@ViewById	View			vFilterContent; /** 内容*/
	@ViewById	View			vFilterMark;	/** 遮罩*/
	@ViewById 	TextView		txtStartTime;	/** 开始时间*/
	@ViewById 	TextView		txtEndTime;		/** 结束时间*/
	@ViewById 	EditText 		etMemberPhone;  /** 会员电话*/
	@ViewById 	EditText 		etMemberLicense;/** 会员车牌*/

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// 分页参数
	private boolean	boolPageLoading	= false;
	/**
	 * Set once a page returns fewer than iDisplayLength rows; while it is true, PageData fetches
	 * nothing until PageInit clears it.
	 */
	private boolean	boolPageEnd		= false;
	/**
	 * True only for the first request after PageInit, and false once a page succeeds; it is sent
	 * together with P_Total and P_MaxCode, which echo back the iTotalRecords and sMaxCode values
	 * of the last successful response.
	 */
	private boolean	P_Get			= true;
	/**
	 * Counts successfully loaded pages; the request offset is P_Current * iDisplayLength, so after
	 * two pages the next request starts at row 40. Errors leave it unchanged, so the next load
	 * retries the same offset.
	 */
	private int		P_Current		= 0;
	private int		P_Total			= 0;
	private int		P_MaxCode		= 0;
	/**
	 * Also the end-of-list threshold: a page of 20 and then a page of 7 sets boolPageEnd, while
	 * exactly 40 rows takes a third, empty request before the end is known.
	 */
	private int		iDisplayLength	= 20;

	// 查询条件
	private String	strKeyword     = "";
	private String	strOrderStatus = "";

	// 过滤条件
	private String strStart         = "";
	/**
	 * strStart and strEnd hold the confirmed filter, seeded from the StartDay and EndDay extras;
	 * txtStartTime and txtEndTime hold unconfirmed edits until Enter.
	 */
	private String strEnd           = "";
	/**
	 * Starts null, unlike the date filters; the request substitutes "" for null.
	 */
	private String strMemberPhone;
	private String strMemberLicense;

	//数据列表
	private JSONArray mOrderList = null;
	/**
	 * Rebuilt together with mOrderArrayTag by addListTag, so both stay the same length: entry i of
	 * this list holds the rows of section i, and entry i of the other holds its header text.
	 */
	private List<List>   mOrderArray    = new ArrayList<List>();
	private List<String> mOrderArrayTag = new ArrayList<String>();

	/**
	 * Reads only the section lists, never mOrderList, so new rows appear only after addListTag has
	 * run.
	 */
	private Module_SectionedBaseAdapter OrderList_Adapter = new Module_SectionedBaseAdapter()
	{
		public Object getItem(int section, int position) {return mOrderArray.get(section).get(position);}
		public long getItemId(int section, int position) {return position;}
		public int getSectionCount() {return mOrderArrayTag.size();}
		public int getCountForSection(int section){return mOrderArray.get(section).size();}

		public View getItemView(int section, int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// On first inflation, the child views are found once, stored in a ViewHolder as the
			// view's tag, and the row click listener is attached; recycled views take the holder
			// back from the tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.orderlist_listview_list, null);
				holder.txtOrderType    = (IconTextView) convertView.findViewById(R.id.ItemOrderType);
				holder.txtOrderDate    = (IconTextView) convertView.findViewById(R.id.txtOrderDate);
				holder.txtStoreName    = (TextView)     convertView.findViewById(R.id.txtStoreName);
				holder.txtOrderPhone   = (TextView)     convertView.findViewById(R.id.txtOrderPhone);
				holder.txtOrderLicense = (TextView)     convertView.findViewById(R.id.txtOrderLicense);
				holder.txtOrderAmt     = (TextView) convertView.findViewById(R.id.txtOrderAmt);
				holder.imgOrderBrand   = (ImageView)    convertView.findViewById(R.id.imgOrderBrand);
				holder.ItemContent     = convertView.findViewById(R.id.ItemContent);
				holder.ItemContent.setOnClickListener(OrderStoreInfoTo_OnClick);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject mValue = (JSONObject) mOrderArray.get(section).get(position);

			String strDate = mValue.optString("Create_Date");
			Log.i("aa","--date:"+strDate);
			// Create_Date must be at least 16 characters long; this row shows characters 10 to 15,
			// while addListTag uses the first ten as the section key.
			holder.txtOrderDate.setText(strDate.substring(10,16));
			// The phone passes through APPUtils.HidePhone before display; IconTextView draws the
			// "{fa-phone}" token as an icon.
			holder.txtOrderPhone.setText("{fa-phone} " + APPUtils.HidePhone(mValue.optString("Phone")));
			holder.txtOrderLicense.setText(mValue.optString("License"));
			holder.txtOrderType.setText("服务项目:" + mValue.optString("Title"));
			holder.txtStoreName.setText(mValue.optString("Store_Name"));
			holder.txtOrderAmt.setText("￥" + mValue.optString("Income_Amt"));
			APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"),holder.imgOrderBrand, -1, -1, true);

			// Tag格式: 订单号/服务等级标记
			if(mValue.optInt("Service_Grade") == 1)
			{
				// Grade 1 rows also get the darker red title; OrderStoreInfoTo_OnClick reads the
				// flag after "/" to pick the detail screen.
				holder.ItemContent.setTag(mValue.optString("Order_ID") + "/1");
				holder.txtOrderType.setTextColor(thisActivity.getResources().getColor(R.color.ui_red_drak));
			}
			else
			{
				holder.ItemContent.setTag(mValue.optString("Order_ID") + "/0");
				holder.txtOrderType.setTextColor(thisActivity.getResources().getColor(R.color.ui_red));
			}

			return convertView;
		}

		public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.orderlist_listview_list_tag, null);
			}

			// The header text is the day followed by the count and amount suffix that addListTag
			// appends.
			IconTextView ItemOrderTag = (IconTextView)convertView.findViewById(R.id.ItemOrderTag);
			ItemOrderTag.setText("{fa-calendar} " + mOrderArrayTag.get(section));
			return convertView;
		}

		class ViewHolder
		{
			ImageView   imgOrderBrand;
			IconTextView txtOrderDate;
			TextView     txtStoreName;
			TextView     txtOrderPhone;
			TextView     txtOrderLicense;
			IconTextView txtOrderType;
			TextView     txtOrderAmt;
			View         ItemContent;
		}
	};

	public View.OnClickListener OrderStoreInfoTo_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The tag is the "orderId/flag" string set in getItemView, and untagged views do
			// nothing. Splitting on "/" puts the ID in str[0] and the flag in str[1]: flag "1"
			// opens OrderInfo_To, and any other flag opens OrderStoreInfo_To.
			String strOrderID = v.getTag() == null ? "" : v.getTag().toString();
			if(!strOrderID.equals(""))
			{
				String[] str = strOrderID.trim().split("/");
				if(str[1].equals("1"))
				{
					APPUtils.OrderInfo_To(thisActivity, str[0]);
				}
				else
				{
					APPUtils.OrderStoreInfo_To(thisActivity, str[0]);
				}
			}
		}
	};

	private AbsListView.OnScrollListener OrderList_OnScrollListener = new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Fires only when scrolling stops with the last row visible. The flag is set
					// first because PageData does nothing without it; boolPageEnd and
					// boolPageLoading can still block the request.
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						// 滚动到底部时加载下一页
						UserData.Reload.Activity_OrderList = true;
						PageData();
					}
					break;

				default:
					break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

		}
	};

	private View.OnClickListener ShowDatePicker_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.relStartDate: showDatePicker(R.id.relStartDate); break;
				case R.id.relEndDate:   showDatePicker(R.id.relEndDate);   break;
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Click({R.id.relStartDate, R.id.relEndDate})
	void ShowDatePicker(View vBtn)
	{
		// Both date rows open the same dialog; the ID tells it which text field to fill.
		switch (vBtn.getId())
		{
			case R.id.relStartDate: showDatePicker(R.id.relStartDate); break;
			case R.id.relEndDate:   showDatePicker(R.id.relEndDate);   break;
		}
	}

	@Click({R.id.txtScreenCancel, R.id.txtScreenEnter, R.id.txtScreenRemove})
	void Screen_OnClick(View vBtn)
	{
		// Only Enter changes the saved filter and reloads, and Cancel refills the fields from the
		// saved values. Remove clears the saved filter and the fields, but returns before the
		// panel closes and without reloading, so the cleared filter applies only on the next load.
		String Start_Time   = "";
		String End_Time     = "";
		String Member_Phone = "";
		String Member_License = "";
		switch (vBtn.getId())
		{
			case R.id.txtScreenCancel:
				bindScreenEdit();
				break;
			case R.id.txtScreenEnter:
				Start_Time   = txtStartTime.getText().toString().trim();
				End_Time     = txtEndTime.getText().toString().trim();
				Member_Phone = etMemberPhone.getText().toString().trim();
				Member_License = etMemberLicense.getText().toString().trim();
				// A phone that StringUtils.isMobileNO rejects is dropped, so the query runs
				// without a phone filter and the field is emptied when bindScreenEdit runs after
				// the page loads.
				if(!StringUtils.isMobileNO(Member_Phone))
				{
					Member_Phone = "";
				}
				saveScreenEdit(Start_Time, End_Time, Member_Phone, Member_License);

				// PageInit does nothing unless the flag is set; it replaces mOrderList, which also
				// makes any page still loading discard itself.
				UserData.Reload.Activity_OrderList = true;
				PageInit();
				break;
			case R.id.txtScreenRemove:
				saveScreenEdit("", "", "", "");
				bindScreenEdit();
				return;
		}

		vFilterContent.startAnimation(anMakeOut);
		vFilterContent.setVisibility(View.GONE);
		vFilterMark.setVisibility(View.GONE);
	}

	@Click(R.id.vHeader_Right)
	void FilterOpen()
	{
		vFilterContent.startAnimation(anMakeIn);
		vFilterContent.setVisibility(View.VISIBLE);
		vFilterMark.setVisibility(View.VISIBLE);
	}

	@Click(R.id.vFilterMark)
	void FilterClose()
	{
		vFilterContent.startAnimation(anMakeOut);
		vFilterContent.setVisibility(View.GONE);
		vFilterMark.setVisibility(View.GONE);
		bindScreenEdit();
	}

	@Click(R.id.txtHeader_Search_SearchBtn)
	void HeaderSearch()
	{
		// toggleSoftInput toggles the keyboard rather than only hiding it; the keyword is then
		// read trimmed from the header field.
		InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(thisContext.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		mHeader.txtHeader_Search_Value.clearFocus();
		strKeyword = mHeader.txtHeader_Search_Value.getText().toString().trim();
		UserData.Reload.Activity_OrderList = true;
		PageInit();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@AfterViews
	void initView()
	{
		Init();

		// Null extras become "", so the query and the date fields always get a string.
		strStart = getIntent().getStringExtra("StartDay");
		strEnd  =  getIntent().getStringExtra("EndDay");

		strStart = strStart == null ? "" : strStart;
		strEnd = strEnd == null ? "" : strEnd;

		lvList.setAdapter(OrderList_Adapter);
		lvList.setOnScrollListener(OrderList_OnScrollListener);

		// Nothing is loaded here: onResume follows, calls PageInit, and so loads page 0 because
		// this flag is set.
		UserData.Reload.Activity_OrderList = true;
	}

	/**
	 * Restarts paging from page 0 and drops the loaded rows. It does nothing unless the caller
	 * has already set the reload flag and both the right-code and network checks pass.
	 */
	private void PageInit()
	{
		if (UserData.Reload.Activity_OrderList && APPUtils.RightCode_Check(thisActivity) && APPUtils.Network_Check(thisContext))
		{
			P_Get = true;
			P_Current = 0;
			P_Total = 0;
			P_MaxCode = 0;
			boolPageEnd = false;
			// This is a new array, not a cleared one, because the page callback compares identity
			// with the array captured when its request started.
			mOrderList = new JSONArray();
			PageData();
		}
	}

	private void PageData()
	{
		// The flag is cleared before the end and loading checks, so a call blocked by boolPageEnd
		// or boolPageLoading still consumes it.
		if(UserData.Reload.Activity_OrderList)
		{
			UserData.Reload.Activity_OrderList = false;
			if ((!boolPageEnd) && (!boolPageLoading))
			{
				// The callback resets this on success and on error; it keeps scroll events from
				// starting a second request for the same offset.
				boolPageLoading = true;
				// The list this page belongs to; a search or filter meanwhile replaces mOrderList.
				final JSONArray mPageList = mOrderList;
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
							params.put("P_Get"		    , P_Get);
							params.put("P_Total"	    , P_Total);
							params.put("P_MaxCode"     , P_MaxCode);
							params.put("iDisplayStart"	, P_Current * iDisplayLength);
							params.put("iDisplayLength" , iDisplayLength);

							params.put("keyword", strKeyword == null ? "" : strKeyword);
							params.put("status",  strOrderStatus);
							params.put("start",   strStart);
							params.put("end",     strEnd);
							params.put("phone",   strMemberPhone == null ? "" : strMemberPhone);
							params.put("license", strMemberLicense == null ? "" : strMemberLicense);

							String strUrl = "https://api.shop.example/mobile/biz/order/list";
							JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, strUrl, params);

							ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);

							if (!retValue.HasError)
							{
								// The paging fields change here on the worker thread and only on
								// success, so a failed request is resent with the same P_Get,
								// P_Total and P_MaxCode.
								jsonValue = jsonValue.optJSONObject("data");
								P_Get = false;
								P_Total = jsonValue.optInt("iTotalRecords");
								P_MaxCode = jsonValue.optInt("sMaxCode");
								retValue.ReturnObject = jsonValue.optJSONArray("aaData");
							}

							return retValue;
						}
					},

					new Callback<ReturnValue>()
					{
						@Override
						public void onCallback(ReturnValue pCallbackValue)
						{
							boolPageLoading = false;
							mHeader.Loading_Hide();

							// A search or filter started while this page loaded: drop the page
							// and load the new query from its first page.
							if (mPageList != mOrderList)
							{
								UserData.Reload.Activity_OrderList = true;
								PageInit();
								return;
							}

							if (pCallbackValue.HasError)
							{
								CommonUtils.showToask(thisContext, pCallbackValue.Message);
							}
							else
							{
								P_Current++;
								JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
								if(jsonValue.length() < iDisplayLength)
								{
									boolPageEnd = true;
								}

								// Rows are appended to the accumulated list; addListTag then
								// regroups every loaded row, not only the new page, and
								// bindScreenEdit resets the panel fields to the saved filter.
								for(int i = 0; i < jsonValue.length(); i++)
								{
									mOrderList.put(jsonValue.optJSONObject(i));
								}

								addListTag();
								OrderList_Adapter.notifyDataSetChanged();
								bindScreenEdit();
							}
						}
					});
				}
		}
	}

	/**
	 * Groups rows in list order by the first ten characters of Create_Date, so a new section
	 * starts whenever the key differs from the previous row's; the same day appearing again after
	 * another day gets a second section. The second loop totals Income_Amt per section: rows of
	 * 10, 20.5 and 5 give 35.5, and Math.round(3550) / 100.0 yields a header ending " [ 3单 / ￥35.5
	 * ]", since trailing zeros are not padded.
	 */
	private void addListTag()
	{
		mOrderArray.clear();
		mOrderArrayTag.clear();

		String strTime = "";
		List<JSONObject> list = null;
		for(int i = 0; i < mOrderList.length(); i++)
		{
			JSONObject mObject = mOrderList.optJSONObject(i);
			String strTemp = mObject.optString("Create_Date").trim().substring(0, 10);

			// 相同的日期放到一个数组中
			if(strTime.equals(strTemp))
			{
				list.add(mObject);
			}
			// 不相同新建一个数组
			else
			{
				strTime = strTemp;
				list = new ArrayList<JSONObject>();
				list.add(mObject);
				mOrderArray.add(list);
				mOrderArrayTag.add(strTemp);
			}
		}

		int iCount = 0;
		double dAmt = 0;
		for(int i = 0; i < mOrderArray.size(); i++)
		{
			List mObjectArray = mOrderArray.get(i);
			for(int x = 0; x < mObjectArray.size(); x++)
			{
				dAmt += ((JSONObject) mObjectArray.get(x)).optDouble("Income_Amt");
				iCount++;
			}

			// 拼接Tag字符
			mOrderArrayTag.set(i, mOrderArrayTag.get(i) + " [ " + iCount + "单 / ￥" + Math.round(dAmt * 100) / 100.0 + " ]");

			// Reset for each section, so each header shows only its own totals.
			dAmt = 0;
			iCount = 0;
		}
	}

	/**
	 * Called after every successful page, on Cancel and on closing via the mask, which discards
	 * unconfirmed edits in the panel.
	 */
	private void bindScreenEdit()
	{
		txtStartTime.setText(strStart);
		txtEndTime.setText(strEnd);
		etMemberPhone.setText(strMemberPhone);
		etMemberLicense.setText(strMemberLicense);
	}

	/**
	 * Only writes the fields; a reload must be requested separately, as Enter does.
	 */
	private void saveScreenEdit(String Start, String End, String MemberPhone, String MemberLicense)
	{
		strStart = Start;
		strEnd = End;
		strMemberPhone = MemberPhone;
		strMemberLicense = MemberLicense;
	}

	/**
	 * ID is the clicked row's view ID and picks the text field the chosen date fills. The dialog
	 * writes only to the text fields, and strStart and strEnd change only on Enter.
	 */
	private void showDatePicker(final int ID)
	{
		/* @setView 装入自定义View ==> R.layout.datepicker_in_filter
		 * @由DatePicker控件决定Alertdialog的显示内容
		 */
		View view = getLayoutInflater().inflate(R.layout.datepicker_in_filter, null);
		final DatePicker dpDatePicker = (DatePicker) view.findViewById(R.id.dpDatePicker);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				int iYear  = dpDatePicker.getYear();
				// DatePicker months are zero-based, hence +1; month and day are zero-padded, so
				// month index 2 and day 9 give "03" and "09". strMonth is an Object because one
				// branch yields a String and the other an int.
				Object strMonth = (dpDatePicker.getMonth() + 1) < 10 ? "0" + (dpDatePicker.getMonth() + 1) : (dpDatePicker.getMonth() + 1);
				String strDay  = dpDatePicker.getDayOfMonth() < 10 ? "0" + dpDatePicker.getDayOfMonth() : dpDatePicker.getDayOfMonth() + "";

				switch (ID)
				{
					case R.id.relStartDate:
						txtStartTime.setText(iYear + "-" + strMonth + "-" + strDay);
						break;
					case R.id.relEndDate:
						txtEndTime.setText(iYear + "-" + strMonth + "-" + strDay);
						break;
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder.create().show();
	}

	/**
	 * Runs on every return to the screen, but PageInit loads only while the reload flag is set, as
	 * it is after initView.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		PageInit();
	}
}
