/*
 * Shows a network-error dialog whose Retry button runs the base class's Back_OnClick, and turns
 * the back key into a double press that goes to the home screen.
 */
package com.bralavik.biz;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bralavik.biz.utils.ActivityBase;

import koc.common.utils.CommonUtils;

public class Dialog_Network extends ActivityBase {
	private long longExitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_network);
		
		this.Init();
		findViewById(R.id.txtRetry).setOnClickListener(Back_OnClick);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean boolFlag = true;
    	
    	switch(keyCode) {
	    	case KeyEvent.KEYCODE_BACK: {
	    		// A second back press within 2000 ms of the last recorded one launches the home
	    		// screen. Otherwise the time is stored and a toast asks for another press. Either
	    		// way, back is reported as handled.
	    		if ((System.currentTimeMillis() - longExitTime) <= 2000) {
	    			Intent intent = new Intent(Intent.ACTION_MAIN);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			intent.addCategory(Intent.CATEGORY_HOME);
	    			startActivity(intent);
	    	    } else {
	    	    	longExitTime = System.currentTimeMillis();
	    	    	CommonUtils.showToask(thisContext, "再按一次返回桌面");
	    	    }
	    		
	    		break;
	    	}
	    	default: {
	    		// Other keys keep the default handling.
	    		boolFlag = super.onKeyDown(keyCode, event);
	    		break;
	    	}
    	}
    
    	return boolFlag;
    }
    
    protected void onDestroy() {
		super.onDestroy();
	}
}
