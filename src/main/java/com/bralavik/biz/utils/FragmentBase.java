package com.bralavik.biz.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bralavik.biz.Module_Header;
import com.bralavik.biz.R;

/**
 * Base of the main tab pages.
 */
public class FragmentBase extends Fragment {
    protected Activity thisActivity;
    protected Context thisContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        thisActivity = activity;
        thisContext = activity;
    }

    /**
     * Tab pages have no back button.
     */
    protected void Init(Module_Header header) {
        header.findViewById(R.id.txtHeader_Back).setVisibility(View.GONE);
    }
}
