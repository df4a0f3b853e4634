package com.caldevan.android_keeptrack.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The support library's LinearLayoutManager, used for the horizontal list of cars.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
