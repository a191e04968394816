/*
 * Shows the details of one order, identified by the OrderID intent extra, and fetches them from
 * the order-info endpoint whenever the screen resumes while the shared
 * UserData.Reload.Activity_OrderInfo flag is set. initView checks the ID, attaches the
 * maintenance-item adapter and raises the flag; onResume then calls PageInit, which clears the
 * flag, queries the server and stores the response's data object in mOrderInfo. The callback
 * paints a seven-stage progress bar from the order status, fills the delivery, amount, user and
 * car rows, and tells the adapter to rebuild the item grid from mOrderInfo's Maintenance array. A
 * failed query shows the server message and closes the screen.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import koc.common.module.Module_GridView;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.orderinfo)
public class Activity_OrderInfo extends ActivityBase {

	@ViewById
	ImageView imgCarLogo;// 汽车logo
	@ViewById
	TextView txtCarLicense;// 车牌号
	@ViewById
	TextView txtCarName;// 车辆名称
	@ViewById
	TextView txtDate;// 交易日期
	@ViewById
	View txtToUserInfo;// 用户信息
	@ViewById
	TextView txtUserPhone;// 用户电话
	@ViewById
	TextView txtServiceAmt;// 服务费
	@ViewById
	TextView txtToHome;// 邮寄到家
	@ViewById
	TextView txtToShop;// 到店保养
	@ViewById
	TextView txtAmt;// 交易金额
	@ViewById
	TextView txtServiceID;// 订单编号
	@ViewById
	IconTextView txtCommentAppraisal;// 评价
	@ViewById
	TextView txtCommentMessage;// 用户评价
	@ViewById
	View linCarMessage;// 车辆信息布局
	@ViewById
	View linServiceAmt;// 服务费布局
	@ViewById
	Module_GridView mgvMaintenanceList;// 保养项目列表
	@ViewById
	View linComment;// 评价布局
	@ViewById
	TextView txtStatusText;// 状态描述

	@ViewById
	View vProgress;// 进度界面

	/**
	 * Each stage has a line view here and a matching point view below; PageInit resets all seven
	 * pairs to the wait look, then marks some as done or current.
	 */
	@ViewById
	View vProgress_Pay_Line;// 进度线
	@ViewById
	View vProgress_Delivery_Line;// 进度线
	@ViewById
	View vProgress_Sign_Line;// 进度线
	@ViewById
	View vProgress_Service_Line;// 进度线
	@ViewById
	View vProgress_Report_Line;// 进度线
	@ViewById
	View vProgress_Evaluate_Line;// 进度线
	@ViewById
	View vProgress_Finish_Line;// 进度线

	/**
	 * These three stage containers are shown or hidden by Maintenance_Mode: shop mode shows
	 * Service and Report and hides Sign, and home mode does the reverse.
	 */
	@ViewById
	View vProgress_Sign;// 签收进度
	@ViewById
	View vProgress_Service;// 服务进度
	@ViewById
	View vProgress_Report;// 报告进度
	@ViewById
	IconTextView txtProgress_Pay_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Delivery_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Sign_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Service_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Report_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Evaluate_Point;// 进度点
	@ViewById
	IconTextView txtProgress_Finish_Point;// 进度点

	/**
	 * Null until the first successful query; the adapter reports zero rows while it is null, so
	 * the grid can be attached before any data arrives.
	 */
	private JSONObject mOrderInfo;// 订单信息
	private String strOrderID;// 订单ID

	/**
	 * Runs once the layout is bound. This comes before onResume, so the flag raised here is what
	 * lets the first PageInit call do its load.
	 */
	@AfterViews
	void initView() {

		Init();

		strOrderID = getIntent().getStringExtra("OrderID");

		// Both a missing extra (null) and an empty string count as invalid, and the screen closes
		// without setting the adapter or the reload flag.
		if (strOrderID == null || strOrderID.equalsIgnoreCase("")) {
			CommonUtils.showToask(thisContext, "无效订单");

			finish();
		} else {

			mgvMaintenanceList.setAdapter(MaintenanceList_Adapter);

			// 将需要加载页面数据的标志置为“true”
			UserData.Reload.Activity_OrderInfo = true;

		}

	}

	/**
	 * Reads rows straight from mOrderInfo's Maintenance array on every call. Nothing is cached, so
	 * after mOrderInfo is replaced only notifyDataSetChanged is needed to show the new list.
	 */
	private BaseAdapter MaintenanceList_Adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Once data exists, the row count is the length of the Maintenance array.
			return mOrderInfo == null ? 0 : mOrderInfo
					.optJSONArray("Maintenance").length();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public JSONObject getItem(int position) {

			return mOrderInfo.optJSONArray("Maintenance").optJSONObject(
					position);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject mValue = getItem(position);

			// Rows are recycled through a ViewHolder, so every field must be set on each bind,
			// including the visibility of txtItemNum.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(thisContext).inflate(
						R.layout.orderinfo_gridview_maintenancelist, null);

				holder.imgItemPic = (ImageView) convertView
						.findViewById(R.id.imgItemPic);
				holder.txtItemName = (TextView) convertView
						.findViewById(R.id.txtItemName);
				holder.txtItemNum = (TextView) convertView
						.findViewById(R.id.txtItemNum);
				holder.txtItemPrice = (TextView) convertView
						.findViewById(R.id.txtItemPrice);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each item's icon comes from its Icon field through the app's image loader, with the
			// same arguments used for the car logo below.
			APPUtils.ImageLoad(true, false, mValue.optString("Icon"),
					holder.imgItemPic, -1, -1, true);

			holder.txtItemName.setText(mValue.optString("Maintenance_Name"));
			// org.json's optDouble yields NaN for a missing Total_Amt, and NaN fails the <= 0
			// test, so a missing price shows the optString result (an empty string) rather than
			// the free label.
			holder.txtItemPrice.setText(mValue.optDouble("Total_Amt") <= 0 ? "免费"
					: mValue.optString("Total_Amt"));

			// Items whose Service value is 1 have no count shown. For all other items the count is
			// rebuilt from their stock entries.
			if (mValue.optInt("Service") == 1) {
				holder.txtItemNum.setVisibility(View.GONE);
			} else {
				holder.txtItemNum.setVisibility(View.VISIBLE);

				JSONArray arrStock = mValue.optJSONArray("Merchandise_Stock");

				int intItemNum = 0;

				// Total count is the sum of Quantity times Count over all stock entries. For
				// example, entries {Quantity 2, Count 3} and {Quantity 1, Count 4} give 6 + 4 =
				// 10.
				for (int i = 0; i < arrStock.length(); i++) {
					intItemNum += (arrStock.optJSONObject(i)
							.optInt("Quantity") * arrStock.optJSONObject(i)
							.optInt("Count"));
				}

				// The unit comes only from the first stock entry and is appended with no space.
				// With the sum 10 above and a unit of "L", the label reads "10L".
				holder.txtItemNum.setText(intItemNum
						+ arrStock.optJSONObject(0).optString("Unit"));
			}

			return convertView;
		}

		class ViewHolder {
			ImageView imgItemPic;
			TextView txtItemName;
			TextView txtItemNum;
			TextView txtItemPrice;
		}
	};

	/**
	 * Opens the member page for the user ID kept in the clicked view's tag, which PageInit sets on
	 * txtToUserInfo from the order's User_ID.
	 */
	private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());

		}
	};

	/**
	 * The checks run in order and short-circuit, so the network check runs only after the rights
	 * check passes, and no request starts unless the reload flag is still set.
	 */
	private void PageInit() {
		if (APPUtils.RightCode_Check(thisActivity)
				&& APPUtils.Network_Check(thisContext)
				&& UserData.Reload.Activity_OrderInfo) {

			// 将需要加载页面数据的标志置为“false”
			UserData.Reload.Activity_OrderInfo = false;

			// The flag is cleared before the request starts, so later resumes do not fetch again
			// unless something sets the flag back to true.
			AsyncTaskUtils.doAsync(
					new CallEarliest<ReturnValue>() {

						@Override
						public void onCallEarliest() throws Exception {
							// The header's loading indicator stays visible until the callback
							// hides it, on both the success and the error path.
							mHeader.Loading_Show();

						}
					},
					new Callable<ReturnValue>() {

						@Override
						public ReturnValue call() throws Exception {
							ContentValues params = new ContentValues();
							params.put("order_id", strOrderID);

							JSONObject jsonValue = InterfaceUtils
									.Common_Query(
											thisContext,
											"http://cgi.example/mobile/biz/order/info",
											params);

							// mOrderInfo is replaced only when checkJSONObject reports no error,
							// so the callback may read it freely on the success branch.
							ReturnValue retValue = InterfaceUtils
									.checkJSONObject(jsonValue);

							if (!retValue.HasError) {
								mOrderInfo = jsonValue.getJSONObject("data");
							}

							return retValue;
						}
					}, new Callback<ReturnValue>() {

						@Override
						public void onCallback(ReturnValue pCallbackValue) {
							mHeader.Loading_Hide();

							// On error the server message is shown and the screen closes, so none
							// of the order views are filled.
							if (pCallbackValue.HasError) {
								CommonUtils.showToask(thisContext,
										pCallbackValue.Message);

								finish();
							} else {

								// 先将全部进度重置为等待状态
								vProgress_Pay_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Delivery_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Sign_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Service_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Report_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Evaluate_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);
								vProgress_Finish_Line
										.setBackgroundResource(R.drawable.orderinfo_progress_wait);

								txtProgress_Pay_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Delivery_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Sign_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Service_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Report_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Evaluate_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);
								txtProgress_Finish_Point
										.setBackgroundResource(R.drawable.orderinfo_progress_wait_point);

								// The points hold icon text from an earlier load; clearing them
								// here along with the wait backgrounds means each status case only
								// sets the stages that differ from waiting.
								txtProgress_Pay_Point.setText("");
								txtProgress_Delivery_Point.setText("");
								txtProgress_Sign_Point.setText("");
								txtProgress_Service_Point.setText("");
								txtProgress_Report_Point.setText("");
								txtProgress_Evaluate_Point.setText("");
								txtProgress_Finish_Point.setText("");

								// optInt returns 0 when the field is missing, and 0 counts as home
								// delivery in the mode checks below.
								int intMaintenance_Mode = mOrderInfo
										.optInt("Maintenance_Mode");
								int intStatus = mOrderInfo
										.optJSONObject("Status").optInt("Value");
								txtStatusText.setText(mOrderInfo.optJSONObject(
										"Status").optString("Text"));
								// 按订单状态标记进度
								switch (intStatus) {
								// Status 1 marks every stage done with a check icon, including
								// Finish. No other case marks Finish at all.
								case 1:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Delivery_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Sign_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Service_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Report_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Evaluate_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									vProgress_Finish_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);

									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Delivery_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Sign_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Service_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Report_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Evaluate_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Finish_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);

									txtProgress_Pay_Point.setText("{fa-check}");
									txtProgress_Delivery_Point
											.setText("{fa-check}");
									txtProgress_Sign_Point
											.setText("{fa-check}");
									txtProgress_Service_Point
											.setText("{fa-check}");
									txtProgress_Report_Point
											.setText("{fa-check}");
									txtProgress_Evaluate_Point
											.setText("{fa-check}");
									txtProgress_Finish_Point
											.setText("{fa-check}");

									break;
								// For statuses 2 and 21 the whole progress area is hidden rather
								// than drawn.
								case 2:
								case 21:

									vProgress.setVisibility(View.GONE);

									break;
								// These four statuses leave every stage waiting except Pay, which
								// is drawn as the current stage without a check.
								case 3:
								case 31:
								case 4:
								case 32:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_current);
									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_current_point);

									break;
								// Pay is checked and Delivery becomes the current stage.
								case 5:
								case 61:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Pay_Point.setText("{fa-check}");

									vProgress_Delivery_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_current);
									txtProgress_Delivery_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_current_point);

									break;
								// Pay and Delivery are checked and Service becomes current. Sign
								// is left waiting, and in home mode the Service stage is hidden.
								case 7:
								case 8:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Pay_Point.setText("{fa-check}");

									vProgress_Delivery_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Delivery_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Delivery_Point
											.setText("{fa-check}");

									vProgress_Service_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_current);
									txtProgress_Service_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_current_point);

									break;
								// Every stage up to Evaluate is checked, and Evaluate becomes
								// current. Both Sign and Service/Report are marked, since only one
								// set is visible for a given mode.
								case 9:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Pay_Point.setText("{fa-check}");

									vProgress_Delivery_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Delivery_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Delivery_Point
											.setText("{fa-check}");

									vProgress_Service_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Service_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Service_Point
											.setText("{fa-check}");

									vProgress_Report_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Report_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Report_Point
											.setText("{fa-check}");

									vProgress_Sign_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Sign_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Sign_Point
											.setText("{fa-check}");

									vProgress_Evaluate_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_current);
									txtProgress_Evaluate_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_current_point);

									break;
								// Pay is checked. In shop mode (mode 1) Delivery is current;
								// otherwise Delivery is checked and Sign becomes current.
								case 62:

									vProgress_Pay_Line
											.setBackgroundResource(R.drawable.orderinfo_progress_done);
									txtProgress_Pay_Point
											.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
									txtProgress_Pay_Point.setText("{fa-check}");

									if (intMaintenance_Mode == 1) {
										vProgress_Delivery_Line
												.setBackgroundResource(R.drawable.orderinfo_progress_current);
										txtProgress_Delivery_Point
												.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
									} else {
										vProgress_Delivery_Line
												.setBackgroundResource(R.drawable.orderinfo_progress_done);
										txtProgress_Delivery_Point
												.setBackgroundResource(R.drawable.orderinfo_progress_done_point);
										txtProgress_Delivery_Point
												.setText("{fa-check}");

										vProgress_Sign_Line
												.setBackgroundResource(R.drawable.orderinfo_progress_current);
										txtProgress_Sign_Point
												.setBackgroundResource(R.drawable.orderinfo_progress_current_point);
									}

									break;
								}

								// This mode test also decides which stage containers show. Status
								// values not matched above leave every stage in the wait state but
								// still reach this part.
								if (intMaintenance_Mode == 1) {// 到店保养

									txtToShop.setVisibility(View.VISIBLE);

									// The shop label shows only the consignee name after the
									// prefix.
									txtToShop.setText("到店保养："
											+ mOrderInfo.optString("Consignee_Name"));

									vProgress_Sign.setVisibility(View.GONE);
									vProgress_Service.setVisibility(View.VISIBLE);
									vProgress_Report.setVisibility(View.VISIBLE);

									// The fee is printed through Java's double-to-string
									// conversion, so a Service_Amt of 50 shows as "￥ 50.0".
									txtServiceAmt
											.setText("￥ "
													+ mOrderInfo
															.optDouble("Service_Amt"));

								} else {// 邮寄到家

									txtToHome.setVisibility(View.VISIBLE);

									// The home label shows the name followed by the city in spaced
									// parentheses, for example "邮寄到家：Name ( City )".
									txtToHome.setText("邮寄到家："
											+ mOrderInfo
													.optString("Consignee_Name")
											+ " ( "
											+ mOrderInfo
													.optString("City_Name")
											+ " )");

									vProgress_Sign.setVisibility(View.VISIBLE);
									vProgress_Service.setVisibility(View.GONE);
									vProgress_Report.setVisibility(View.GONE);

									// The service-fee row only appears for shop orders.
									linServiceAmt.setVisibility(View.GONE);
								}

								txtServiceID.setText(mOrderInfo
										.optString("Order_ID"));
								txtDate.setText(mOrderInfo
										.optString("Create_Date"));
								// The trade amount label is filled from the order's Total_Amt,
								// using the same formatting as the fee row.
								txtAmt.setText("￥ "
										+ mOrderInfo.optDouble("Total_Amt"));
								txtUserPhone.setText(mOrderInfo
										.optString("User_Phone"));

								// The user ID rides on the view's tag so the shared click listener
								// can read it without holding the order.
								txtToUserInfo.setTag(mOrderInfo
										.optString("User_ID"));
								txtToUserInfo
										.setOnClickListener(MemberInfo_To_OnClickListener);

								// A missing Car_ID reads as 0 through optInt, so orders with no
								// car hide the whole car block.
								if (mOrderInfo.optInt("Car_ID") <= 0) {
									linCarMessage.setVisibility(View.GONE);
								} else {
									
									// An empty Brand_Photo hides the logo view, but the loader
									// below is still called with the empty value.
									if(TextUtils.isEmpty(mOrderInfo.optString("Brand_Photo"))){
										imgCarLogo.setVisibility(View.GONE);
									}

									APPUtils.ImageLoad(true, false, mOrderInfo
											.optString("Brand_Photo"),
											imgCarLogo, -1, -1, true);

									// CarName takes its parts by position; the empty strings fill
									// the slots this screen has no field for.
									txtCarName.setText(APPUtils.CarName(
											mOrderInfo.optString("Brand_Name"),
											"",
											mOrderInfo.optString("Line_Name"),
											"",
											mOrderInfo.optString("ProductionYear"),
											mOrderInfo.optString("Displacement"),
											"",
											mOrderInfo.optString("Structure"),
											mOrderInfo.optString("Gearbox")));

									txtCarLicense.setText(mOrderInfo
											.optString("License"));
								}

								// The comment block is hidden on every successful load.
								linComment.setVisibility(View.GONE);

								// Needed because getCount and getItem read mOrderInfo directly.
								// Without this call the grid keeps the row count it had before the
								// data arrived.
								MaintenanceList_Adapter.notifyDataSetChanged();
							}
						}
					});
		}
	}

	/**
	 * Every resume goes through PageInit, but a request is only sent while the reload flag is set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		PageInit();
	}
}
