package com.caldevan.android_keeptrack.components;

import android.content.Context;

/**
 * The support library's divider between the rows of a list; orientation 1 is
 * LinearLayoutManager.VERTICAL.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
