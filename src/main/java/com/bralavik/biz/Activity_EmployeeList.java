/*
 * Shows a paged list of employees and lets the user open, add or delete one. onResume calls
 * PageInit, which proceeds only while the shared UserData.Reload flag is set; it clears the flag,
 * resets the paging state and calls PageData. PageData fetches one page of ten records in the
 * background and appends it to mEmployeeList, and scrolling to the end of the list asks for the
 * next page. Deletion takes two steps: a row's delete button stores the employee id and opens a
 * confirm prompt, then onActivityResult with request code 911 sends the delete, sets the reload
 * flag and restarts paging from the first page.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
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
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.employeelist)
public class Activity_EmployeeList extends ActivityBase  {

	@ViewById(R.id.lvEmployeeList) ListView lvEmployeeList;

	/**
	 * Holds every row loaded since the last PageInit. It is null until the first PageInit, and the
	 * adapter treats null as an empty list.
	 */
	private JSONArray mEmployeeList;
	/**
	 * True while a page fetch or a delete request is running; both paths check and set it, so a
	 * page load and a delete never overlap.
	 */
	private boolean boolPageLoading = false;
	/**
	 * Set once a page returns fewer than iDisplayLength rows, which stops further PageData calls
	 * until PageInit clears it.
	 */
	private boolean boolPageEnd = false;
	/**
	 * True only for the first request after a reset and sent to the server as P_Get; it is cleared
	 * after the first successful page.
	 */
	private boolean P_Get = true;
	private int P_Current = 0;
	/**
	 * P_Total and P_MaxCode hold iTotalRecords and sMaxCode from the last response and are sent
	 * back with the next page request.
	 */
	private int P_Total = 0;
	private int P_MaxCode = 0;
	/**
	 * Page size, and also the threshold for detecting the last page.
	 */
	private int iDisplayLength = 10;
	private String strKeywords = "";
	private String status = "";
	/**
	 * Employee id waiting for delete confirmation; -1 means none, and onActivityResult then
	 * ignores the result.
	 */
	private int iEmployee_ID = -1;

	@AfterViews
	void initView() {
		Init();
		// The footer counts in the ListView's getCount, so the scroll listener's last-position
		// test fires when the footer comes into view.
		lvEmployeeList.addFooterView(getLayoutInflater().inflate(
				R.layout.listview_footer_tendp, null));
		lvEmployeeList.setAdapter(EmployeeList_Adapter);
		lvEmployeeList.setOnScrollListener(EmployeeList_OnScrollListener);
		// Makes the next PageInit load data, since PageInit returns early while this flag is
		// false.
		UserData.Reload.Activity_EmployeeList = true;
	}

	private BaseAdapter EmployeeList_Adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mEmployeeList == null ? 0 : mEmployeeList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mEmployeeList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView ItemTxtName;
			TextView ItemTxtPhone;
			TextView ItemTxtPosition;
			IconTextView Item_Employee_edit;
			IconTextView Item_Employee_delete;
			ImageView Item_Employee_Options;
			View relEngineerService;
			ImageView itemImgPhoto;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject mValue = getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.employee_listview, null);
				holder.ItemTxtName = (TextView) convertView
						.findViewById(R.id.ItemTxtName);
				holder.ItemTxtPhone = (TextView) convertView
						.findViewById(R.id.ItemTxtPhone);
				holder.ItemTxtPosition = (TextView) convertView
						.findViewById(R.id.ItemTxtPosition);
				holder.Item_Employee_edit = (IconTextView) convertView
						.findViewById(R.id.Item_Employee_edit);
				holder.Item_Employee_delete = (IconTextView) convertView
						.findViewById(R.id.Item_Employee_delete);
				holder.Item_Employee_Options = (ImageView) convertView
						.findViewById(R.id.Item_Employee_Options);
				holder.relEngineerService = convertView.findViewById(R.id.relEngineerService);
				holder.itemImgPhoto = (ImageView) convertView.findViewById(R.id.itemImgPhoto);

				holder.Item_Employee_edit
						.setOnClickListener(EmployeeInfo_To_OnClickListener);
				holder.relEngineerService.setOnClickListener(EmployeeInfo_To_OnClickListener);
				holder.Item_Employee_delete
						.setOnClickListener(DeleteEmployee_OnClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Ids are rewritten on every bind because row views are recycled, and the click
			// listeners read these tags back as Integer; optInt gives 0 when Employee_ID is
			// absent.
			holder.Item_Employee_edit.setTag(mValue.optInt("Employee_ID"));
			holder.Item_Employee_delete.setTag(mValue.optInt("Employee_ID"));
			holder.relEngineerService.setTag(mValue.optInt("Employee_ID"));

			// The placeholder is reset and the options icon hidden before this row's values are
			// applied, so a recycled view does not keep the previous employee's photo or icon.
			holder.itemImgPhoto.setImageResource(R.drawable.bg_gray_edittext);
			holder.Item_Employee_Options.setVisibility(View.GONE);
			if (mValue.optInt("IsEngineer") == 1) {
				holder.Item_Employee_Options.setVisibility(View.VISIBLE);
			}
			LeancloudPhotoUtils.displayImageOnNetwork(holder.itemImgPhoto, mValue.optString("Photo"), APPUtils.CreateNewUrl());
			// When IsMaster is 1, the {fa-star} icon token is put in front of the name.
			if (mValue.optInt("IsMaster")==1){
				holder.ItemTxtName.setText("{fa-star} " + mValue.optString("RealName"));
			}else{
				holder.ItemTxtName.setText(mValue.optString("RealName"));
			}
			holder.ItemTxtPhone.setText(mValue.optString("Phone"));
			return convertView;
		}
	};

	private View.OnClickListener DeleteEmployee_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stops before storing the id when the permission check fails.
			if (!APPUtils.hasPermissionsShowToask(thisActivity, APPUtils.STORE03_TYPE)) {
				return;
			}
			iEmployee_ID = (Integer) v.getTag();
			// The request code 911 passed here is what onActivityResult matches to run the delete.
			APPUtils.Dialog_Prompt_Open(thisActivity, "{fa-warning} 确认移删除次用户信息吗？",
					"此信息删除后不可恢复，请谨慎操作。", "{fa-check} 确定删除", "{fa-times} 取消返回",
					911);
		}
	};

	private View.OnClickListener EmployeeInfo_To_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			APPUtils.EmployeeInfo_To(thisActivity, (Integer) v.getTag());
		}
	};

	private AbsListView.OnScrollListener EmployeeList_OnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动到底部时加载下一页
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				// PageData itself ignores this call while a load is running or after the last
				// page.
				PageData();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	@Click({ R.id.txtRight, R.id.btnAdd })
	void EmployeeInfo_To(View v) {
		// Passes -1 instead of a row's Employee_ID, unlike the row listeners.
		APPUtils.EmployeeInfo_To(thisActivity, -1);
	}

	private void PageInit() {
		// Each gate returns early. The reload flag is cleared only after the rights and network
		// checks pass, so a failed check leaves the reload pending for the next onResume.
		if (!APPUtils.RightCode_Check(thisActivity))
			return;
		if (!APPUtils.Network_Check(thisContext))
			return;
		if (!UserData.Reload.Activity_EmployeeList)
			return;
		UserData.Reload.Activity_EmployeeList = false;
		// Replacing the array drops the rows already loaded, but the adapter is notified only
		// after the first page arrives.
		mEmployeeList = new JSONArray();
		P_Get = true;
		P_Current = 0;
		P_Total = 0;
		P_MaxCode = 0;
		boolPageEnd = false;
		PageData();
	}

	private void PageData() {
		if (boolPageLoading || boolPageEnd) {
			return;
		}
		boolPageLoading = true;
		AsyncTaskUtils.doAsync(
				new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {
						mHeader.Loading_Show();
					}
				},
				new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						params.put("P_Get", P_Get);
						params.put("P_Total", P_Total);
						params.put("P_MaxCode", P_MaxCode);
						// Offset in rows: after two successful pages P_Current is 2, so
						// iDisplayStart is 20.
						params.put("iDisplayStart", P_Current
								* iDisplayLength);
						params.put("iDisplayLength", iDisplayLength);
						params.put("keyword", strKeywords);
						params.put("status", status);

						JSONObject jsonValue = InterfaceUtils
								.Common_Query(thisContext,
										"http://cgi.service-host.example/mobile/biz/employee/list", params);
						ReturnValue retValue = InterfaceUtils
								.checkJSONObject(jsonValue);
						// Paging counters are updated here in the background task and only on
						// success; after an error they keep their values, so a retry sends the
						// same request.
						if (!retValue.HasError) {
							jsonValue = jsonValue.optJSONObject("data");
							P_Get = false;
							P_Total = jsonValue.optInt("iTotalRecords");
							P_MaxCode = jsonValue.optInt("sMaxCode");
							retValue.ReturnObject = jsonValue.optJSONArray("aaData");
						}
						return retValue;

					}
				}, new Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						// The loading flag is cleared after both success and error, so a later
						// scroll can retry after a failure.
						boolPageLoading = false;
						mHeader.Loading_Hide();
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext,
									pCallbackValue.Message);
						} else {
							// The page index advances only on success.
							P_Current++;

							JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
							// For example, 7 rows returned ends paging; exactly 10 rows leads to
							// one more request, and the empty page that comes back then ends it.
							if (jsonValue.length() < iDisplayLength) {
								boolPageEnd = true;
							}

							for (int i = 0; i < jsonValue.length(); i++) {
								mEmployeeList.put(jsonValue.optJSONObject(i));
							}
							EmployeeList_Adapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageInit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 911:
				// Ignores the confirmation when no id is stored or any request is already running.
				if (iEmployee_ID < 0 || boolPageLoading) {
					return;
				}
				boolPageLoading = true;
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {
						mHeader.Loading_Show();
					}
				}, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						params.put("employee_id", iEmployee_ID);

						JSONObject jsonValue = InterfaceUtils.Common_Query(
								thisContext,
								"http://cgi.service-host.example/mobile/biz/employee/delete", params);
						ReturnValue retValue = InterfaceUtils
								.checkJSONObject(jsonValue);
						// After a successful delete, the response is replaced by the User_Info
						// result, so an error there is shown and skips the list reload even though
						// the delete itself succeeded.
						if (!retValue.HasError) {
							retValue = InterfaceUtils
									.User_Info(thisContext);
						}
						return retValue;
					}
				}, new Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						mHeader.Loading_Hide();
						boolPageLoading = false;
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisActivity,
									pCallbackValue.Message);
						} else {
							// The flag has to be set first, because PageInit returns at once while
							// it is false.
							UserData.Reload.Activity_EmployeeList = true;
							CommonUtils.showToask(thisActivity, "删除成功");
							PageInit();
						}
					}
				});
				break;
			}
		}
	}
}
