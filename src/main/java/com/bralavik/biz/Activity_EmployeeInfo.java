/*
 * Activity screen for adding or editing one employee, with two tabs (basic details, and
 * permissions plus stores) switched by a radio group. On resume, when the reload flag is set, it
 * fetches the store list first and builds one checkbox row per store, then fetches the employee's
 * details to fill the text fields, build the permission rows and tick the stores the employee
 * already has. Saving reads the fields and the ticked rows into comma-joined strings and posts
 * them. It then looks the employee up by phone so the id is known for later saves. iEmployee_ID
 * (-1 when none was passed) and the boolLoading guard are shared across these async steps.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import koc.common.module.Module_Checkbox;
import koc.common.utils.CommonUtils;
import koc.common.utils.DateUtils;
import koc.common.utils.ReturnValue;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.employeeinfo)
public class Activity_EmployeeInfo extends ActivityBase {
	//基本信息
	private static final int ShowBaseMessage = 0;
	//员工权限
	private static final int ShowEmployeePower = 1;
	//客户列表
	private static final int ShowServiceUser = 2;
	
	/**
	 * Last page index handed to PageInit; onResume passes it back in.
	 */
	private int iPageIndex = 0;
	/**
	 * Paging state sent with list queries: P_Get stays true until the first successful reply, then
	 * P_Total and P_MaxCode hold that reply's totals for later requests.
	 */
	private boolean P_Get=true;
	private int P_Current=0;
	private int P_Total=0;
	private int P_MaxCode=0;
	/**
	 * Page size; the start offset is P_Current*iDisplayLength, so with P_Current at 0 every
	 * request starts at row 0 and asks for 10 rows.
	 */
	private int iDisplayLength=10;
	private String strKeywords = "";
	private String status = "";
	private String right = "";
	/**
	 * Starts as the current user's store id, but a save overwrites it with the ticked store ids
	 * before posting.
	 */
	private String store_list = ""+UserData.Store_ID;
	@ViewById LinearLayout linServiceUser;
	@ViewById LinearLayout linManagePower;
	@ViewById LinearLayout linManageStore;
	@ViewById LinearLayout linUserList;
	@ViewById LinearLayout linSubmit;
	
	@ViewById RadioGroup rdgOrderSelect;
	@ViewById View svEmployeePower;
	@ViewById View svBaseMessage;
	
	@ViewById EditText etMemberPhone;
	@ViewById EditText etMemberName;
	@ViewById EditText etMemberPost;
	@ViewById ImageView imgPhoto;
	@ViewById View relEmployeePhoto;
	
	@ViewById View txtNo;
	@ViewById View txtYes;
	@ViewById Module_Checkbox rbYse;
	@ViewById Module_Checkbox rbNo;
	
	@ViewById LinearLayout linBaseMessage;
	@ViewById Module_Checkbox cbAllSelectPower;
	/**
	 * Holds the rows of the last store-list reply; each row becomes one checkbox entry in
	 * linManageStore.
	 */
	private JSONArray mMemberOrderList;
	private JSONArray mStoreList;
	
	/**
	 * True from the start of a save until its callback runs; while true, further save clicks do
	 * nothing.
	 */
	private boolean boolLoading;
	/**
	 * Employee being edited; -1 when the intent carried no id, which marks a new employee until
	 * the phone lookup after a save fills it in.
	 */
	private int iEmployee_ID;
	
	/**
	 * 控件初始化后执行
	 */
	@AfterViews void initView(){
		// Init comes from the base class and must run before the views below are used.
		Init();
		iEmployee_ID = this.getIntent().getIntExtra("Employee_ID", -1);
		// The listener is attached before the first tab is checked so that this check also fires
		// doPageInit and shows the matching panel on first display.
		rdgOrderSelect.setOnCheckedChangeListener(RadioGroupListener);
		((RadioButton)rdgOrderSelect.getChildAt(0)).setChecked(true);
		
		// Forces the first onResume, which runs after this setup, to load the store list and
		// employee details.
		UserData.Reload.Activity_EmployeeInfo = true;
	}
	/**
	 * 上传员工照片
	 *@param v
	 */
	@Click(R.id.relEmployeePhoto) void uploadingPhoto(View v){
		// The tag of the photo view holds the employee id placed there by loadBaseMessage, and the
		// upload sends it as employee_id.
		APPUtils.UploadPhoto_To(thisActivity, "http://api.biz-backend.example/mobile/biz/employee/photo","employee_id", (Integer) v.getTag());
	}
	/**
	 * 取消保存事件（收集）
	 *@param v
	 */
	@Click({R.id.txtCancel,R.id.txtSave}) void bottuonClick(View v){
		switch (v.getId()) {
		case R.id.txtCancel:{
			finish();
			break;
		}
		case R.id.txtSave:{
			// Guards against double submission; the flag is cleared in the callback whatever the
			// result.
			if(!boolLoading){
				boolLoading = true;
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
		          	@Override
					public void onCallEarliest() throws Exception {
		          		mHeader.Loading_Show();
		          	}
		        }, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						// A new employee (id -1) sends no employee_id, so the request carries only
						// the entered data.
						if(iEmployee_ID>0){
							params.put("employee_id",iEmployee_ID);
						}
						params.put("phone", etMemberPhone.getText().toString());
						params.put("realname",etMemberName.getText().toString());
						params.put("position", etMemberPost.getText().toString());
						// isengineer is 1 when the "yes" box is ticked, else 0.
						params.put("isengineer", rbYse.getChecked()?1:0);
						// Side effect: the fields right and store_list keep the values that were
						// last sent.
						right = getRight();
						store_list = getStore();
						params.put("store_list", store_list);
						params.put("rightcode", right);
						
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,"http://api.biz-backend.example/mobile/biz/employee/edit", params);
						
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						// On success the current user's info is fetched again, and that result
						// replaces the edit result, so an error there is what gets shown.
						if(!retValue.HasError){
							retValue = InterfaceUtils.User_Info(thisContext);
						}
						
						return retValue;
					}
				}, new Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						mHeader.Loading_Hide();
						boolLoading = false;
						if(pCallbackValue.HasError){
							CommonUtils.showToask(thisActivity, pCallbackValue.Message);
						}else{
							// The message differs by whether an id was known before the save; the
							// phone lookup below then records the id so the next save edits this
							// employee.
							if(iEmployee_ID<0){
								CommonUtils.showToask(thisActivity,"添加成功");
							}else{
								CommonUtils.showToask(thisActivity,"保存成功");
							}
							getEmployeeId(etMemberPhone.getText().toString());
							UserData.Reload.Activity_EmployeeList = true;
						}
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}
	//根据手机号查找员工ID
	private void getEmployeeId(final String phone){
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
          	@Override
			public void onCallEarliest() throws Exception {
          		mHeader.Loading_Show();
          	}
        }, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				// These paging fields are shared with loadShowServiceUser, so a reply here changes
				// what that list sends next.
				params.put("P_Get", P_Get);
				params.put("P_Total", P_Total);
				params.put("P_MaxCode", P_MaxCode);
				params.put("iDisplayStart", P_Current*iDisplayLength);
				params.put("iDisplayLength", iDisplayLength);
				params.put("keyword", phone);
				params.put("status", status);
				
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,"http://api.biz-backend.example/mobile/biz/employee/list", params);
				
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if(!retValue.HasError){
					jsonValue = jsonValue.optJSONObject("data");
					// After the first reply, later requests send P_Get=false together with the
					// totals recorded here.
					P_Get=false;
					P_Total=jsonValue.optInt("iTotalRecords");
					P_MaxCode=jsonValue.optInt("sMaxCode");
					
					retValue.ReturnObject = jsonValue.optJSONArray("aaData");
				}
				
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				mHeader.Loading_Hide();
				if(pCallbackValue.HasError){
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
				}else{
					UserData.Reload.Activity_EmployeeList = true;
					JSONArray jsonValue = (JSONArray) pCallbackValue.ReturnObject;
					// If several rows match, the last one wins; if none matches, iEmployee_ID
					// keeps its old value.
					for (int i = 0; i < jsonValue.length(); i++) {
						if(phone.equals(jsonValue.optJSONObject(i).optString("Phone")))
							iEmployee_ID = jsonValue.optJSONObject(i).optInt("Employee_ID");
					}
				}
			}
		});
    }
	/**
	 * 是否为技师的选择
	 *@param v
	 */
	@Click({R.id.rbYse,R.id.txtYes,R.id.rbNo,R.id.txtNo}) void BaseMessageEmployee(View v){
		// Makes the yes/no pair behave like radio buttons: a click on a box or its label ticks
		// that one and clears the other.
		switch (v.getId()) {
		case R.id.rbYse:
		case R.id.txtYes:{
			((Module_Checkbox)findViewById(R.id.rbYse)).setChecked(true);
			((Module_Checkbox)findViewById(R.id.rbNo)).setChecked(false);
			break;
		}
		case R.id.rbNo:
		case R.id.txtNo:{
			((Module_Checkbox)findViewById(R.id.rbYse)).setChecked(false);
			((Module_Checkbox)findViewById(R.id.rbNo)).setChecked(true);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * 权限和门店的全选切换
	 *@param v
	 */
	@Click({R.id.cbAllSelectPower,R.id.txtAllSelectPower,R.id.cbAllSelectStore,R.id.txtAllSelectStore}) void EmployeePowerPower(View v){
		// The label and the box take the same path, so both toggle the all-select state.
		switch (v.getId()) {
		case R.id.txtAllSelectPower:
		case R.id.cbAllSelectPower:{
			Module_Checkbox cbPower = (Module_Checkbox) findViewById(R.id.cbAllSelectPower);
			// The state is read before flipping; every row is then set to the new state, e.g.
			// unticked becomes ticked and all permission rows become ticked.
			boolean flagPower = cbPower.getChecked();
			cbPower.setChecked(!flagPower);
			for(int i=0;i<linManagePower.getChildCount();i++)
			{
				View view = linManagePower.getChildAt(i);
				Module_Checkbox itemCbselect = (Module_Checkbox)view.findViewById(R.id.itemCbselect);
				itemCbselect.setChecked(!flagPower);
			}
			break;
		}
		case R.id.txtAllSelectStore:
		case R.id.cbAllSelectStore:{
			Module_Checkbox cbStore = (Module_Checkbox) findViewById(R.id.cbAllSelectStore);
			boolean flagStore = cbStore.getChecked();
			cbStore.setChecked(!flagStore);
			for(int i=0;i<linManageStore.getChildCount();i++)
			{
				View view = linManageStore.getChildAt(i);
				Module_Checkbox itemCbselect = (Module_Checkbox)view.findViewById(R.id.itemCbselect);
				itemCbselect.setChecked(!flagStore);
			}
			break;
		}

		default:
			break;
		}
	}
	/*----------------------------------------Event 事件处理函数----------------------------------------------*/
	/**
	 * 单选按钮进行绑定监听事件
	 */
	private OnCheckedChangeListener RadioGroupListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A tab switch marks the member-info screen for reload, then shows the chosen panel.
			UserData.Reload.Activity_MemberInfo=true;
			doPageInit();
		}
	};
	
	
	/*--------------------------------------------私有函数------------------------------------------------*/
	/**
	 * 生命周期函数
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reuses the stored page index; PageInit only reloads data when the reload flag is set.
		PageInit(iPageIndex);
	}
	
	/**
	 * 页面初始化
	 */
	private void PageInit(int PageIndex){
		iPageIndex = PageIndex;
		// Returns early when the right-code check or network check fails, leaving the flag set so
		// a later resume tries again.
		if(!APPUtils.RightCode_Check(thisActivity) || !APPUtils.Network_Check(thisContext)) return;
		
		if(UserData.Reload.Activity_EmployeeInfo){//员工权限
			// The flag is cleared before loading, so later resumes do not reload unless something
			// sets it again.
			UserData.Reload.Activity_EmployeeInfo = false;
				// Loading starts with the store list because loadBaseMessage ticks store rows that
				// must already exist.
				initStoreList();
			
		}
	}
	//点击事件
	private View.OnClickListener IsChenck_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row's name label carries its own checkbox as tag, so tapping the text flips
			// that box.
			Module_Checkbox check = (Module_Checkbox) v.getTag();
			check.setChecked(!check.getChecked());
		}
	};
	
	/**
	 * 获取员工权限
	 *@return
	 */
	private String getRight(){
		String s = "";
		// When all-select is ticked the value is "Master" and single rows are ignored.
		if(cbAllSelectPower.getChecked()){
			s = "Master";
		}else{
			StringBuffer sb = new StringBuffer(); 
			for(int i=0;i<linManagePower.getChildCount();i++)
			{
				View view = linManagePower.getChildAt(i);
				Module_Checkbox itemCbselect = (Module_Checkbox)view.findViewById(R.id.itemCbselect);
				if(itemCbselect.getChecked()){
					// Each row checkbox's tag is its right code, set when the permission rows are
					// built.
					sb.append(itemCbselect.getTag().toString()+",");
				}
			}
			String tem = sb.toString();
			// Drops the trailing comma: codes A and C give "A,C," and then "A,C"; no ticked row
			// gives "".
			s = TextUtils.isEmpty(tem)?"":(tem.length()<=1?"":tem.substring(0,tem.length()-1));
		}
		return s;
	}
	
	/**
	 * 获取门店
	 *@return
	 */
	private String getStore(){
		StringBuffer sb = new StringBuffer(); 
		for(int i=0;i<linManageStore.getChildCount();i++)
		{
			View view = linManageStore.getChildAt(i);
			Module_Checkbox itemCbselect = (Module_Checkbox)view.findViewById(R.id.itemCbselect);
			if(itemCbselect.getChecked()){
				sb.append(view.getTag().toString()+",");
			}
		}
		String tem = sb.toString();
		tem = TextUtils.isEmpty(tem)?"":(tem.length()<=1?"":tem.substring(0,tem.length()-1));
		return tem;
	}
	
	/**
	 * 基本信息
	 */
	private void loadBaseMessage(){
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
          	@Override
			public void onCallEarliest() throws Exception {
          		mHeader.Loading_Show();
          	}
        }, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				// Sent even when the id is -1, as for a new employee.
				params.put("employee_id", iEmployee_ID);
				
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,"http://api.biz-backend.example/mobile/biz/employee/info", params);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if(!retValue.HasError){
					jsonValue = jsonValue.optJSONObject("data");
					
					retValue.ReturnObject = jsonValue;
				}
				
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// Also clears the save guard, although this load is not started by the save
				// button.
				boolLoading = false;
				mHeader.Loading_Hide();
				if(pCallbackValue.HasError){
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
					// After an error the message is shown and the screen closes 1000 ms later,
					// giving the toast time to appear.
					new Handler().postDelayed(new Runnable() {
			              @Override
			              public void run() {
			            	  thisActivity.finish();
			              }
			          }, 1000);
				}else{
					JSONObject jsonValue = (JSONObject) pCallbackValue.ReturnObject;
					etMemberName.setText(jsonValue.optString("RealName"));
					etMemberPhone.setText(jsonValue.optString("Phone"));
					etMemberPost.setText(jsonValue.optString("Position"));
					// IsMaster only ever ticks all-select here; it is never cleared by this code.
					if(jsonValue.optInt("IsMaster")==1)
						cbAllSelectPower.setChecked(true);
					imgPhoto.setImageResource(R.drawable.bg_gray);
					// The photo view's tag is what uploadingPhoto sends as the employee id.
					relEmployeePhoto.setTag(jsonValue.optInt("Employee_ID"));
					LeancloudPhotoUtils.displayImageOnNetwork(imgPhoto,jsonValue.optString("Photo"),APPUtils.CreateNewUrl());
					if(iEmployee_ID<0){
					}else{
						// A known employee's phone is locked because the phone is the key the save
						// flow uses to find the id.
						etMemberPhone.setFocusable(false); 
						etMemberPhone.setEnabled(false);
					}
					// Defaults to "no"; IsEngineer equal to 1 switches the pair to "yes".
					rbNo.setChecked(true);
					if(jsonValue.optInt("IsEngineer")==1){
						rbNo.setChecked(false);rbYse.setChecked(true);
					}
					
					JSONArray rightList = jsonValue.optJSONArray("RightCodeList");
					// Permission rows are rebuilt from scratch each time, so a reload does not
					// duplicate them.
					linManagePower.removeAllViews();
	                for (int i=0;rightList!=null&&i<rightList.length();i++){
	                	JSONObject mValue = rightList.optJSONObject(i);
	                	View view = LayoutInflater.from(thisContext).inflate(R.layout.employeeinfo_listview, null);
		                
		                TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName);
		                itemTxtName.setOnClickListener(IsChenck_Listener);
		                Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect); 
		                itemTxtName.setTag(itemCbselect);
		                
		                itemCbselect.setChecked(false);
		                if(mValue.optInt("HasRight")==1){
		                	itemCbselect.setChecked(true);
		                }
		                // The right code lives on the checkbox tag, which is where getRight reads
		                // it.
		                itemCbselect.setTag(mValue.optString("RightCode"));
		                itemTxtName.setText(mValue.optString("Text"));
		                linManagePower.addView(view);
	                }
	                JSONArray storeList = jsonValue.optJSONArray("Store_List");
	                for (int i=0;storeList!=null&&i<storeList.length();i++) {
	                	int storeId = storeList.optInt(i);
	                	for (int j=0;j<linManageStore.getChildCount();j++) {
	                		View view = linManageStore.getChildAt(j);
	                		// The row tag is the Integer Store_ID set in initStoreList; each store
	                		// id in the reply ticks every row with the same tag.
	                		if(storeId==(int)view.getTag()){
	                			((Module_Checkbox)view.findViewById(R.id.itemCbselect)).setChecked(true);;
	                		}
	                	}
	                }
	                
				}
			}
		});
	}
	
	/**
	 * 门店
	 */
	private void initStoreList(){
		mStoreList = new JSONArray();
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
          	@Override
			public void onCallEarliest() throws Exception {
          	}
        }, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,"http://api.biz-backend.example/mobile/biz/user/store_list", params);
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if(!retValue.HasError){
					retValue.ReturnObject = jsonValue.optJSONArray("data");
				}
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				if(pCallbackValue.HasError){
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
				}else{
					// Replaces the empty array set at the start of this method; the rows are
					// rebuilt from scratch.
					mStoreList = (JSONArray) pCallbackValue.ReturnObject;
					linManageStore.removeAllViews();
					for (int i=0;i<mStoreList.length();i++){
	                	JSONObject storeValue = mStoreList.optJSONObject(i);
	                	View view = LayoutInflater.from(thisContext).inflate(R.layout.employeeinfo_listview, null);
		                // The row view, not the checkbox, carries the Store_ID; getStore and
		                // loadBaseMessage both read it from there.
		                view.setTag(storeValue.optInt("Store_ID"));
		                TextView itemTxtName = (TextView) view.findViewById(R.id.itemTxtName);
		                itemTxtName.setText(storeValue.optString("Store_Name"));
		                itemTxtName.setOnClickListener(IsChenck_Listener);
		                Module_Checkbox itemCbselect = (Module_Checkbox) view.findViewById(R.id.itemCbselect); 
		                itemTxtName.setTag(itemCbselect);
		                linManageStore.addView(view);
	                }
					// Called only on success, so an error here means the employee details are not
					// loaded.
					loadBaseMessage();
				}
			}
		});
	}
	
	
	//现实客户信息
	private void loadShowServiceUser(){
		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
          	@Override
			public void onCallEarliest() throws Exception {
          		mHeader.Loading_Show();
          	}
        }, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				ContentValues params = new ContentValues();
				// Uses the same shared paging fields as getEmployeeId, with the same first-page
				// offset of 0.
				params.put("P_Get", P_Get);
				params.put("P_Total", P_Total);
				params.put("P_MaxCode", P_MaxCode);
				params.put("iDisplayStart", P_Current*iDisplayLength);
				params.put("iDisplayLength", iDisplayLength);
				params.put("keyword", strKeywords);
				
				JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext,"http://api.biz-backend.example/mobile/biz/member/list", params);
				
				ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
				if(!retValue.HasError){
					jsonValue = jsonValue.optJSONObject("data");
					P_Get=false;
					P_Total=jsonValue.optInt("iTotalRecords");
					P_MaxCode=jsonValue.optInt("sMaxCode");
					
					retValue.ReturnObject = jsonValue.optJSONArray("aaData");
				}
				
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				mHeader.Loading_Hide();
				if(pCallbackValue.HasError){
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
				}else{
		        	JSONArray mMemberList = (JSONArray) pCallbackValue.ReturnObject;
		        	
					linUserList.removeAllViews();
		            for (int i=0;i<mMemberList.length();i++){
		            	JSONObject mValue = mMemberList.optJSONObject(i);
		            	
		                View view = LayoutInflater.from(thisContext).inflate(R.layout.main_user_listview_userlist, null);
		                
		                /*----------------声明对象区----------------*/
		                View ItemComtent=view.findViewById(R.id.ItemContent);
		                TextView txtMember_Phone=(TextView) view.findViewById(R.id.txtMember_Phone);
		                TextView txtDate=(TextView) view.findViewById(R.id.txtDate);
		                
		                ImageView imgMemberCarLogo=(ImageView) view.findViewById(R.id.imgMemberCarLogo);
		                TextView txtMemberLicense=(TextView) view.findViewById(R.id.txtMemberLicense);
		                TextView txtMemberCarName=(TextView) view.findViewById(R.id.txtMemberCarName);
		                
		                // The row's click target carries the member's User_ID as its tag, which
		                // the listener passes on.
		                ItemComtent.setOnClickListener(MemberInfo_To_OnClickListener);
		                /*----------------载入内容区----------------*/
		                ItemComtent.setTag(mValue.optString("User_ID"));
		                // The phone shown is passed through HidePhone, and the creation date is
		                // shown as month/day and hour:minute.
		                txtMember_Phone.setText(APPUtils.HidePhone(mValue.optString("Phone")));
		                txtDate.setText(DateUtils.TransformDate(mValue.optString("Create_Date"),"MM/dd HH:mm"));
		                
		                APPUtils.ImageLoad(true, false, mValue.optString("Brand_Logo"),imgMemberCarLogo, -1, -1, true);
		                txtMemberCarName.setText(mValue.optString("Brand_Name") + mValue.optString("Line_Name"));
		                txtMemberLicense.setText(mValue.optString("License"));
		                // An empty license shows a placeholder text instead of a blank.
		                if(TextUtils.isEmpty(mValue.optString("License")))txtMemberLicense.setText("未填写");
		                
		                linUserList.addView(view);
		            }
		        }	
			}
		});
	}
	/**
	 * 实现元素布局和条件的跳转与显示
	 */
	private void doPageInit(){
		// Shows the panel for the checked tab and hides the other; the active tab label gets one
		// gray and the other a second gray, and the submit bar stays visible on both tabs.
		switch(rdgOrderSelect.getCheckedRadioButtonId()){
			case R.id.rgBaseMessage :{
				svBaseMessage.setVisibility(View.VISIBLE);
				svEmployeePower.setVisibility(View.GONE);
				((RadioButton)findViewById(R.id.rgBaseMessage)).setTextColor(getResources().getColor(R.color.ui_gray_04));
				((RadioButton)findViewById(R.id.rgEmployeePower)).setTextColor(getResources().getColor(R.color.ui_gray_02));
				findViewById(R.id.linSubmit).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.rgEmployeePower :{
				svEmployeePower.setVisibility(View.VISIBLE);
				svBaseMessage.setVisibility(View.GONE);
				((RadioButton)findViewById(R.id.rgBaseMessage)).setTextColor(getResources().getColor(R.color.ui_gray_02));
				((RadioButton)findViewById(R.id.rgEmployeePower)).setTextColor(getResources().getColor(R.color.ui_gray_04));
				findViewById(R.id.linSubmit).setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	
	/*-----------------------------------监听事件--------------------------------*/
	private View.OnClickListener MemberInfo_To_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens member info for the User_ID stored in the tapped row's tag.
			APPUtils.MemberInfo_To(thisActivity, (String) v.getTag());
		}
	};	
}
