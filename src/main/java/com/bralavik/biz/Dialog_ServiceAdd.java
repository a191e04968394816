/*
 * Asks for a service type name and returns it to the caller as an activity result. Optional Title,
 * EnterText and CancelText extras replace the default labels. The confirm button needs a non-empty
 * entry, and every other click handled here cancels.
 */
package com.bralavik.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.ActivityBase;

import koc.common.utils.CommonUtils;

public class Dialog_ServiceAdd extends ActivityBase {
	
	private EditText etServiceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service_add);
        Init();
        // The outer layout and the close text share the button handler, so they fall into its
        // cancel branch.
        findViewById(R.id.relMain).setOnClickListener(Button_OnClick);
        findViewById(R.id.txtClose).setOnClickListener(Button_OnClick);
        
        etServiceType = (EditText) findViewById(R.id.etServiceType);
        
        IconTextView txtEnter = (IconTextView) findViewById(R.id.txtEnter);
        IconTextView txtCancel = (IconTextView) findViewById(R.id.txtCancel);
        
        txtEnter.setOnClickListener(Button_OnClick);
        txtCancel.setOnClickListener(Button_OnClick);
        
        intent = getIntent();
        String strTitle = intent.getStringExtra("Title");
        String strEnterText = intent.getStringExtra("EnterText");
        String strCancelText = intent.getStringExtra("CancelText");
        if(strTitle != null){
        	((IconTextView)findViewById(R.id.txtTitle)).setText(strTitle);
        }
        if(strEnterText != null){
        	txtEnter.setText(strEnterText);
        }
        if(strCancelText != null){
        	txtCancel.setText(strCancelText);
        }
	}
    
    private View.OnClickListener Button_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			intent = new Intent();
			switch (v.getId()) {
			case R.id.txtEnter:
				// An empty entry keeps the dialog open with a message. The return skips both
				// setResult and finish.
				if(TextUtils.isEmpty(etServiceType.getText())){
					CommonUtils.showToask(thisContext, "类型不能为空");
					return;
				}else{
					// The extra holds the EditText's Editable, stored as a CharSequence under
					// servicetype.
					intent.putExtra("servicetype", etServiceType.getText());
					setResult(Activity.RESULT_OK, intent);
				}
				break;
			default:
				setResult(Activity.RESULT_CANCELED, intent);
				break;
			}
			finish();
		}
	};
}
