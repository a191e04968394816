/*
 * Shows a confirmation dialog whose title, text and button labels come from the optional Title,
 * Text, EnterText and CancelText extras; any that is absent keeps the layout's text. Every tap
 * closes the dialog, with RESULT_OK for Enter and RESULT_CANCELED for everything else.
 */
package com.bralavik.biz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.bralavik.biz.utils.ActivityBase;

public class Dialog_Prompt extends ActivityBase {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);

        this.Init();

        findViewById(R.id.relMain).setOnClickListener(Button_OnClick);
        findViewById(R.id.txtClose).setOnClickListener(Button_OnClick);

        IconTextView txtEnter = (IconTextView) findViewById(R.id.txtEnter);
        IconTextView txtCancel = (IconTextView) findViewById(R.id.txtCancel);
        txtEnter.setOnClickListener(Button_OnClick);
        txtCancel.setOnClickListener(Button_OnClick);

        // Reads the extras through the intent field inherited from ActivityBase; the click handler
        // later replaces that field with an empty result intent.
        intent = getIntent();
        String strTitle = intent.getStringExtra("Title");
        String strText = intent.getStringExtra("Text");
        String strEnterText = intent.getStringExtra("EnterText");
        String strCancelText = intent.getStringExtra("CancelText");

        if (strTitle != null) {
            ((IconTextView) findViewById(R.id.txtTitle)).setText(strTitle);
        }
        if (strText != null) {
            ((TextView) findViewById(R.id.txtText)).setText(strText);
        }
        if (strEnterText != null) {
            txtEnter.setText(strEnterText);
        }
        if (strCancelText != null) {
            txtCancel.setText(strCancelText);
        }
    }

    private View.OnClickListener Button_OnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The new intent carries no extras, so only the result code tells the caller which
            // button was used.
            intent = new Intent();

            switch (v.getId()) {
                case R.id.txtEnter:
                    setResult(RESULT_OK, intent);
                    break;
                default:
                    // Tapping the backdrop, Close or Cancel all report cancel.
                    setResult(RESULT_CANCELED, intent);
                    break;
            }

            finish();
        }
    };
}
