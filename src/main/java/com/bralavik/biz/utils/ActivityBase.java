package com.bralavik.biz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bralavik.biz.Module_Header;
import com.bralavik.biz.R;

/**
 * Base of every screen: shared fields, header back button and device info in UserData.Current.
 */
public class ActivityBase extends FragmentActivity {
    protected Activity thisActivity = this;
    protected Context thisContext = this;
    protected Intent intent;
    protected Module_Header mHeader;

    protected View.OnClickListener Back_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Finds the header (none before setContentView or on screens without one) and fills the
     * device info.
     */
    protected void Init() {
        mHeader = (Module_Header) findViewById(R.id.mHeader);
        if (mHeader != null) {
            mHeader.findViewById(R.id.txtHeader_Back).setOnClickListener(Back_OnClick);
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            UserData.Current.APP_Version = info.versionName;
            UserData.Current.APP_VersionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserData.Current.OS_Version = Build.VERSION.RELEASE;
        UserData.Current.Equipment_Name = Build.MODEL;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        UserData.Current.Screen_Width = dm.widthPixels;
        UserData.Current.Screen_Height = dm.heightPixels;
    }

    /**
     * true: no error, go on; otherwise the error is logged.
     */
    protected boolean filterException(Exception e) {
        if (e == null) {
            return true;
        }
        Log.e("filterException", String.valueOf(e.getMessage()), e);
        return false;
    }
}
