/*
 * Gives a PtrFrameLayout a StoreHouseHeader drawn from the refreshhead string array in dark gray,
 * registered as a UI handler so it follows the pull.
 */
package com.bralavik.biz.utils;

import android.content.Context;

import com.bralavik.biz.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

public class PullToRefreshUtils {
    public static void setPullToRefreshUtils(Context context,PtrFrameLayout frame){
        final StoreHouseHeader header = new StoreHouseHeader(context);
        header.setTextColor(context.getResources().getColor(R.color.ui_gray_dark));
        header.initWithStringArray(R.array.refreshhead);
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);
        frame.setDurationToCloseHeader(1000);

    }

}
