/*
 * Shows the welcome layout; tapping txtToMain opens the main screen through APPUtils.Main_To and
 * finishes this activity, so back does not return here.
 */
package com.bralavik.biz;

import android.os.Bundle;
import android.view.View;

import com.bralavik.biz.utils.APPUtils;
import com.bralavik.biz.utils.ActivityBase;

public class Activity_Welcome extends ActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        this.Init();

        findViewById(R.id.txtToMain).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                APPUtils.Main_To(thisActivity, true);
                finish();
            }
        });
    }

}
