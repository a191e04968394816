/*
 * Lists the stores the user can switch to and rebinds the user to one when its row is tapped.
 * PageInit fetches the list into mStoreList, which the adapter renders, checking the row whose id
 * equals UserData.Store_ID. A row tap sends the chosen id to bind_store and then calls
 * InterfaceUtils.User_Info; success closes the dialog, and failure reloads the list.
 * boolPageLoading is shared by both requests so only one runs at a time, and vLoading is visible
 * while it runs.
 */
package com.bralavik.biz;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import koc.common.utils.ReturnValue;
import koc.common.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 店铺切换
 */
public class Dialog_ReplaceStore extends ActivityBase {

	private View vLoading;
	private ListView mlvList;

	/**
	 * Set before each request starts and cleared in its callback. While it is true, both PageInit
	 * and row taps do nothing.
	 */
	private boolean boolPageLoading = false;
	/**
	 * getCount treats null as empty, so getItem is only reached for positions that exist in the
	 * array.
	 */
	private JSONArray mStoreList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_replace_store);
        Init();
        
        findViewById(R.id.txtClose).setOnClickListener(Back_OnClick);
        findViewById(R.id.relMain).setOnClickListener(Back_OnClick);
        
        mlvList = (ListView) findViewById(R.id.mlvList);
        mlvList.setAdapter(StoreAdapter);
        
        vLoading = findViewById(R.id.vLoading);
        PageInit();
	}
    
    /**
     * Rows are recycled, so every text, the row tag and the checkbox state are set on each call,
     * not only when a row is first inflated.
     */
    private BaseAdapter StoreAdapter = new BaseAdapter() {

    	@Override
		public int getCount() {
			return mStoreList == null ? 0 : mStoreList.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mStoreList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder;
			if (convertView == null) {
				holder = new HolderView();
				convertView = getLayoutInflater().inflate(R.layout.storelist_listview, null);
				holder.txtStoreName = (TextView) convertView.findViewById(R.id.txtStoreName);
				holder.txtStorePhone = (TextView) convertView.findViewById(R.id.txtStorePhone);
				holder.txtStoreAddress = (TextView) convertView.findViewById(R.id.txtStoreAddress);
				holder.imgStorePhoto = (ImageView) convertView.findViewById(R.id.imgStorePhoto);
				holder.checkbox = (Module_Checkbox) convertView.findViewById(R.id.cbChecked);
				
				holder.relContent = convertView.findViewById(R.id.relContent);
				// One listener serves all rows. It learns which store was tapped from the tag set
				// on relContent further down.
				holder.relContent.setOnClickListener(BindStore_Listener);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			
			JSONObject mValue = getItem(position);
			holder.txtStoreName.setText(mValue.optString("Store_Name"));
			holder.txtStorePhone.setText(mValue.optString("Phone"));
			holder.txtStoreAddress.setText(mValue.optString("Address"));
			int Store_ID = mValue.optInt("Store_ID");
			// The tag carries the store id to BindStore_Listener. optInt yields 0 when Store_ID is
			// missing from the row object.
			holder.relContent.setTag(Store_ID);
			// Both branches are needed because a recycled row may still be checked from the store
			// it showed before.
			if(Store_ID == UserData.Store_ID){
				holder.checkbox.setChecked(true);
			}else{
				holder.checkbox.setChecked(false);
			}
			LeancloudPhotoUtils.displayImageOnNetwork(holder.imgStorePhoto, mValue.optString("Photo"), APPUtils.CreateNewUrl());
			return convertView;
		}
		
		class HolderView{
			TextView txtStoreName, txtStorePhone, txtStoreAddress;
			ImageView imgStorePhoto;
			Module_Checkbox checkbox;
			View relContent;
		}
	};
    
    private View.OnClickListener BindStore_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int Store_ID = StringUtils.ToInt(v.getTag());
			// Tapping the store that is already bound does nothing and sends no request.
			if(Store_ID == UserData.Store_ID){
				return;
			}
			if (APPUtils.Network_Check(thisContext) && !boolPageLoading) {
				boolPageLoading = true;
				// Emptying the list before the request removes all rows, so no other store can be
				// tapped while binding runs.
				mStoreList = new JSONArray();
				StoreAdapter.notifyDataSetChanged();
				AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
					@Override
					public void onCallEarliest() throws Exception {
						vLoading.setVisibility(View.VISIBLE);
					}
				}, new Callable<ReturnValue>() {
					@Override
					public ReturnValue call() throws Exception {
						ContentValues params = new ContentValues();
						params.put("store_id", Store_ID);
						
						JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.example/mobile/biz/user/bind_store", params);
						ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if (!retValue.HasError) {
							// After a successful bind, User_Info is called and its ReturnValue
							// replaces the bind result. A failure there is therefore reported as
							// an error too.
							retValue = InterfaceUtils.User_Info(thisContext);
						}
						return retValue;
					}
				}, new Callback<ReturnValue>() {
					@Override
					public void onCallback(ReturnValue pCallbackValue) {
						vLoading.setVisibility(View.GONE);
						// The flag is cleared before PageInit is called on failure. Otherwise
						// PageInit's guard would skip reloading the list that was emptied at the
						// start of the tap.
						boolPageLoading = false;
						if (pCallbackValue.HasError) {
							CommonUtils.showToask(thisContext, pCallbackValue.Message);
							PageInit();
						} else {
		 					finish();
						}
					}
				});
			}
		}
	};

	private void PageInit() {
		if (APPUtils.Network_Check(thisContext) && !boolPageLoading) {
			boolPageLoading = true;
			mStoreList = new JSONArray();
			AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
				@Override
				public void onCallEarliest() throws Exception {
					vLoading.setVisibility(View.VISIBLE);
				}
			}, new Callable<ReturnValue>() {
				@Override
				public ReturnValue call() throws Exception {
					ContentValues params = new ContentValues();
					
					JSONObject jsonValue = InterfaceUtils.Common_Query(thisContext, "http://cgi.example/mobile/biz/user/store_list", params);
					ReturnValue retValue = InterfaceUtils.checkJSONObject(jsonValue);
					if (!retValue.HasError) {
						retValue.ReturnObject = jsonValue.optJSONArray("data");
					}
					return retValue;
				}
			}, new Callback<ReturnValue>() {
				@Override
				public void onCallback(ReturnValue pCallbackValue) {
					vLoading.setVisibility(View.GONE);
					boolPageLoading = false;
					if (pCallbackValue.HasError) {
						CommonUtils.showToask(thisContext, pCallbackValue.Message);
					} else {
						// If the reply has no data array, mStoreList becomes null here, and the
						// adapter shows no rows.
						mStoreList = (JSONArray) pCallbackValue.ReturnObject;
						StoreAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
}
