/*
 * Splash screen that checks the network on every resume and then, in the background, records the
 * app version, registers the device, refreshes user info and asks the server about updates. If the
 * server reports update type 1 or 2, a bottom dialog offers the download link. Type 1 can be
 * closed to continue, and pressing back on type 2 exits the app. Otherwise ToPage goes to the
 * welcome screen after a version upgrade, to login when no merchant id is set, or to the main
 * screen, and then finishes this activity.
 */
package com.bralavik.biz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;
import com.bralavik.biz.utils.InterfaceUtils;
import com.bralavik.biz.utils.UserData;
import com.umeng.message.PushAgent;

import koc.common.asynctask.AsyncTaskUtils;
import koc.common.asynctask.CallEarliest;
import koc.common.asynctask.Callable;
import koc.common.asynctask.Callback;
import koc.common.utils.CommonUtils;
import koc.common.utils.ReturnValue;

import org.json.JSONObject;

public class Activity_Init extends ActivityBase {
	private Dialog dialogUpdate = null;
	/**
	 * Set in the background task when the installed version code is newer than the stored one;
	 * read by ToPage.
	 */
	private boolean boolToWelcome = false;

	/**
	 * Mode of the update dialog: 1 optional, 2 forced, -1 none. It decides what the back key does.
	 */
	private int intUpdate = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		Init();

		((TextView) findViewById(R.id.txtCopyright))
				.setText("©2015 AppVendor.example V"
						+ UserData.Current.APP_Version);

		PushAgent mPushAgent = PushAgent.getInstance(thisContext);
		mPushAgent.enable();
	}

	private void PageInit() {
		if (!APPUtils.Network_Check(thisContext)) {
			return;
		}

		AsyncTaskUtils.doAsync(new CallEarliest<ReturnValue>() {
			@Override
			public void onCallEarliest() throws Exception {

			}
		}, new Callable<ReturnValue>() {
			@Override
			public ReturnValue call() throws Exception {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(thisContext);
				// Example: stored 0 on first install with version code 5, so 5 is stored and the
				// welcome screen follows; the next launch, with 5 already stored, skips it.
				int lastVersionCode = prefs.getInt("lastversion", 0);
				if (UserData.Current.APP_VersionCode > lastVersionCode) {
					prefs.edit()
							.putInt("lastversion",
									UserData.Current.APP_VersionCode).apply();
					boolToWelcome = true;
				}
				ReturnValue retValue = InterfaceUtils
						.User_Equipment_Open(thisContext);
				// Each step runs only if the previous one succeeded, so retValue carries the first
				// error; on full success ReturnObject is the update response.
				if (!retValue.HasError) {
					retValue = InterfaceUtils.User_Info(thisContext);
					if (!retValue.HasError) {
						JSONObject jsonValue = InterfaceUtils.Common_Query(
								thisContext, "http://cgi.service-host.example/mobile/biz/update",
								null);
						retValue = InterfaceUtils.checkJSONObject(jsonValue);
						if (!retValue.HasError) {
							retValue.ReturnObject = jsonValue;
						}
					}
				}
				return retValue;
			}
		}, new Callback<ReturnValue>() {
			@Override
			public void onCallback(ReturnValue pCallbackValue) {
				// After any error the activity stays on this screen, and the next onResume runs
				// the whole chain again.
				if (pCallbackValue.HasError) {
					CommonUtils.showToask(thisContext, pCallbackValue.Message);
					APPUtils.Network_Tips(thisContext);
				} else {
					final JSONObject jsonUpdateValue = (JSONObject) pCallbackValue.ReturnObject;
					int intUpdateType = jsonUpdateValue.optInt("Type");
					if (intUpdateType == 1 || intUpdateType == 2) {
						// The dialog and its update button are built once and reused; a later
						// resume only sets the close buttons and the mode.
						if (dialogUpdate == null) {
							dialogUpdate = new Dialog(thisActivity,
									R.style.DialogStyleBottom);
							dialogUpdate.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface v,
										int keyCode, KeyEvent event) {
									boolean flag = false;
									// Any first back press (repeat count 0) is consumed whatever
									// the mode, so with intUpdate -1 back does nothing.
									if (keyCode == KeyEvent.KEYCODE_BACK
											&& event.getRepeatCount() == 0) {
										switch (intUpdate) {
										case 1:
											intUpdate = -1;
											dialogUpdate.dismiss();
											ToPage();
											break;
										case 2:
											APPUtils.APPExit(thisActivity);
											break;
										}
										flag = true;
									}
									return flag;
								}
							});

							View vUpdate = LayoutInflater.from(thisActivity)
									.inflate(R.layout.init_dialog_update, null);
							dialogUpdate.setContentView(vUpdate);
							((IconTextView) vUpdate.findViewById(R.id.txtTitle))
									.setText("{fa-warning} 有新的版本可以更新("
											+ jsonUpdateValue.optString("Version")
											+ ")");
							((TextView) vUpdate.findViewById(R.id.txtText))
									.setText(jsonUpdateValue.optString("Description"));

							final String strUpdateURL = jsonUpdateValue
									.optString("URL");
							vUpdate.findViewById(R.id.txtUpdate)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(strUpdateURL)));
											// hide keeps the dialog instance, so it can be shown
											// again on a later resume.
											dialogUpdate.hide();
										}
									});
						}
						// Only the optional update makes the cancel and close buttons visible and
						// wires them to continue.
						if (intUpdateType == 1) {
							View dialogUpdate_txtCancel = dialogUpdate
									.findViewById(R.id.txtCancel);
							dialogUpdate_txtCancel.setVisibility(View.VISIBLE);
							dialogUpdate_txtCancel
									.setOnClickListener(UpdateClose_OnClickListener);
							View dialogUpdate_txtClose = dialogUpdate
									.findViewById(R.id.txtClose);
							dialogUpdate_txtClose.setVisibility(View.VISIBLE);
							dialogUpdate_txtClose
									.setOnClickListener(UpdateClose_OnClickListener);
						}
						intUpdate = (intUpdateType == 1) ? 1 : 2;
						dialogUpdate.show();
					} else {
						ToPage();
					}
				}
			}
		});

	}

	private void ToPage() {
		// The welcome screen takes precedence over login or main routing, and finish removes this
		// screen in every branch.
		if (boolToWelcome) {
			// 跳转欢迎界面
			intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(thisActivity, Activity_Welcome.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		} else if (UserData.Merchant_ID < 0) {
			// A negative merchant id also clears the login flag before going to login.
			UserData.Login = false;
			APPUtils.Login_To(thisActivity);
		} else {
			APPUtils.Main_To(thisActivity);
		}
		finish();
	}

	private View.OnClickListener UpdateClose_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mode is reset before dismissing, so a later back press does nothing.
			intUpdate = -1;
			dialogUpdate.dismiss();
			ToPage();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// PageInit runs on every resume, so coming back here repeats the version check, the server
		// calls and the update prompt.
		PageInit();
	}
}
