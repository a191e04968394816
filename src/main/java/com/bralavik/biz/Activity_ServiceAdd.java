/*
 * Lets a store add or edit one service. A grid of eight type labels records the chosen position in
 * index, and the fixed/range controls switch which price fields are visible. On entry, if the
 * intent carries both service_id and service_grade, PageInit fetches that service and fills the
 * form. Enter_OnClick posts every field to service_edit, refreshes user info, flags the service
 * list for reload and closes. boolLoading keeps a second save from starting while one is in
 * flight.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.module.Module_Checkbox;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.service_add)
public class Activity_ServiceAdd extends ActivityBase {

	// Function:执行过程中，禁止用户进行与当前未完成操作相冲突的操作。(处理请求)
	// 等同含义：boolSending
	private boolean boolLoading = false;
	@ViewById
	EditText etEmployeeFix, etEmployeeUnFixMin, etEmployeeUnFixMax, etEmployeeName, etEmployeeDetail;
	@ViewById
	Module_Checkbox rbFixed, rbRange;
	@ViewById
	GridView gvServiceType;
	/**
	 * Position of the selected type in serviceType, from 0 to 7. It defaults to 0, so the first
	 * label is highlighted and a grade of 1 is sent unless the user picks another type.
	 */
	private int index;
	// 定义服务类型集合
	private String[] serviceType = { "保养", "洗车", "美容", "换胎", "漆面", "修理", "救援", "改装" };
	// adapter
	private BaseAdapter gvServiceType_Adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// The grid always shows exactly the fixed labels in serviceType, one cell per entry.
			return serviceType.length;
		}

		@Override
		public Object getItem(int position) {
			return serviceType[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate and cache the TextView only for a new cell; a recycled cell reuses the
			// holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisContext).inflate(R.layout.service_gridview, null);
				holder.txtType = (TextView) convertView.findViewById(R.id.itemType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			/* 初始化 */
			holder.txtType.setBackgroundResource(0);
			holder.txtType.setTextColor(getResources().getColor(R.color.ui_gray_02));

			if (position == index) {
				holder.txtType.setBackgroundResource(R.drawable.button_red_radius);
				holder.txtType.setTextColor(getResources().getColor(R.color.ui_gray_04));
			}
			holder.txtType.setText(serviceType[position]);
			// Every cell shares one listener, which works out the chosen position from the cell's
			// text, not from its grid position.
			holder.txtType.setOnClickListener(Type_Listener);

			return convertView;
		}

		class ViewHolder {
			TextView txtType;
		}
	};

	// 监听器
	private View.OnClickListener Type_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;

			// Match the clicked label's text to its array position. Text matching none of the
			// cases leaves index as it was, but the grid is still redrawn.
			if ("保养".equals(tv.getText())) {
				index = 0;
			} else if ("洗车".equals(tv.getText())) {
				index = 1;
			} else if ("美容".equals(tv.getText())) {
				index = 2;
			} else if ("换胎".equals(tv.getText())) {
				index = 3;
			} else if ("漆面".equals(tv.getText())) {
				index = 4;
			} else if ("修理".equals(tv.getText())) {
				index = 5;
			} else if ("救援".equals(tv.getText())) {
				index = 6;
			} else if ("改装".equals(tv.getText())) {
				index = 7;
			} else if ("+".equals(tv.getText())) {
			}

			// Redraw all cells so that only the cell at the new index keeps the highlight.
			gvServiceType_Adapter.notifyDataSetChanged();
		}
	};

	/** 页面入口 */
	// Function: 描述页面初始化过程。
	// 等同含义：activityEntry
	@AfterViews
	void initView() {
		Init();
		UserData.Reload.Activity_EmployeeInfo = true;
		gvServiceType.setAdapter(gvServiceType_Adapter);
		// Both extras default to -1 when absent. The existing service is loaded only when both are
		// present; otherwise the form starts empty.
		service_id = getIntent().getIntExtra("service_id", -1);
		service_grade = getIntent().getIntExtra("service_grade", -1);
		if (service_id != -1 && service_grade != -1)
			PageInit();
		else
			isAdd = true;
	}

	// Function:点击保存的处理。
	// 等同含义：btnEnter_OnClick

	@Click(R.id.btnEnter)
	void Enter_OnClick() {
		// 控制发送的代码的执行
		if (!boolLoading) {
			// Function:不响应async前的操作点击请求。
			boolLoading = true;
			// boolLoading is set before the task starts and cleared only in the callback, so taps
			// during the request are ignored.
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {

				@Override
				public void onCallEarliest() throws Exception {
					mHeader.Loading_Show();
				}
			}, new Callable<ReturnValue>() {

				@Override
				public ReturnValue call() throws Exception {
					ContentValues params = new ContentValues();
					params.put("service_id", service_id);
					params.put("service_name", etEmployeeName.getText().toString());
					// The type is sent as a bit value, 2 to the power of index: index 3 (换胎) gives
					// 8, and index 0 gives 1.
					params.put("service_grade", (int) Math.pow(2, index));
					// 1 means fixed price, 2 means range. All three price fields are sent
					// whichever type is chosen.
					params.put("price_type", rbFixed.getChecked() ? 1 : 2);
					params.put("price", etEmployeeFix.getText().toString());
					params.put("price_min", etEmployeeUnFixMin.getText().toString());
					params.put("price_max", etEmployeeUnFixMax.getText().toString());
					params.put("description", etEmployeeDetail.getText().toString());
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.app.example/mobile/biz/store/service_edit", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (!retValue.HasError) {
						// After a successful edit, user info is fetched again. Its result replaces
						// retValue, so a failure there is also shown to the user.
						retValue = InterfaceUtils.User_Info(thisContext);
					}
					return retValue;
				}
			}, new koc.common.asynctask.Callback<ReturnValue>() {

				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					mHeader.Loading_Hide();
					// 关闭发送
					boolLoading = false;
					// Either way, the loading header is hidden and boolLoading is cleared first,
					// so the user can retry after an error.
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisActivity, pCallbackValue.Message);
					} else {
						// Flag the service list screen to reload, because its data changed.
						UserData.Reload.Activity_ServiceSet = true;
						CommonUtils.showToask(thisActivity, "编辑成功");
						finish();
					}
				}
			});
		}
	}

	@Click(R.id.btnDelete)
	void Delete_OnClick() {
		// Delete only closes the screen; no request is sent.
		finish();
	}

	private boolean isAdd;
	private int service_id, service_grade;

	/**
	 * Loads an existing service into the form. It does nothing if the rights check fails, isAdd is
	 * set, or there is no network.
	 */
	private void PageInit() {
		if (!APPUtils.RightCode_Check(thisActivity))
			return;

		if (isAdd)
			return;

		if (!APPUtils.Network_Check(thisContext))
			return;

		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {
				mHeader.Loading_Show();
			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				params.put("service_id", service_id);
				params.put("service_grade", service_grade);
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "https://cgi.app.example/mobile/biz/store/service_info", params);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if (!retValue.HasError) {
					// Keep only the "data" object, so the callback reads the service fields
					// straight from ReturnObject.
					jsonValue = jsonValue.optJSONObject("data");
					retValue.ReturnObject = jsonValue;
				}
				return retValue;
			}
		}, new koc.common.asynctask.Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				mHeader.Loading_Hide();
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisActivity, pCallbackValue.Message);
				} else {
					JSONObject returnObject = (JSONObject) pCallbackValue.ReturnObject;
					etEmployeeName.setText(returnObject.optString("Service_Name"));
					etEmployeeDetail.setText(returnObject.optString("Description"));

					// Price_Type 1 selects the fixed panel. Any other value, including 2, selects
					// the range panel and fills the min and max fields.
					if (returnObject.optInt("Price_Type") == 1) {
						changeCheck(R.id.rbFixed);
						etEmployeeFix.setText(returnObject.optString("Price"));
					} else {
						changeCheck(R.id.rbRange);
						etEmployeeUnFixMax.setText(returnObject.optString("Price_Max"));
						etEmployeeUnFixMin.setText(returnObject.optString("Price_Min"));
					}

					// service_grade is a power of two; recover the type index from it
					index = (int) (Math.log(returnObject.optInt("Service_Grade")) / Math.log(2.0));

					// With index recovered from the grade (for example 16 gives 4, the fifth label
					// 漆面), redraw so that label is highlighted.
					gvServiceType_Adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Shows the chosen price panel and hides the other, bolds its label colour and checks only its
	 * box. An id other than the two handled does nothing.
	 */
	private void changeCheck(int id) {
		switch (id) {
		case R.id.rbFixed:
			findViewById(R.id.linFixed).setVisibility(View.VISIBLE);
			findViewById(R.id.linRange).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtFixed)).setTextColor(getResources().getColor(R.color.ui_gray_08));
			((TextView) findViewById(R.id.txtRange)).setTextColor(getResources().getColor(R.color.ui_gray_02));
			((Module_Checkbox) findViewById(R.id.rbFixed)).setChecked(true);
			((Module_Checkbox) findViewById(R.id.rbRange)).setChecked(false);
			break;
		case R.id.rbRange:
			findViewById(R.id.linFixed).setVisibility(View.GONE);
			findViewById(R.id.linRange).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtFixed)).setTextColor(getResources().getColor(R.color.ui_gray_02));
			((TextView) findViewById(R.id.txtRange)).setTextColor(getResources().getColor(R.color.ui_gray_08));
			((Module_Checkbox) findViewById(R.id.rbRange)).setChecked(true);
			((Module_Checkbox) findViewById(R.id.rbFixed)).setChecked(false);
			break;
		}
	}

	@Click({ R.id.rbFixed, R.id.txtFixed, R.id.rbRange, R.id.txtRange })
	void Price_RadioClick(View v) {
		// Tapping either the checkbox or its text label selects the same price mode.
		switch (v.getId()) {
		case R.id.rbFixed:
		case R.id.txtFixed:
			changeCheck(R.id.rbFixed);
			break;
		case R.id.rbRange:
		case R.id.txtRange:
			changeCheck(R.id.rbRange);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On an OK result, the "servicetype" extra is shown as a toast; nothing else in the form
		// changes.
		if (resultCode == RESULT_OK) {
			String serviceType = data.getStringExtra("servicetype");
			CommonUtils.showToask(thisContext, serviceType);
		}
	}
}
