package com.caldevan.android_keeptrack.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class MapUtils {

    /**
     * Draws a view that is not attached to a window (e.g. an inflated marker layout) into a new
     * bitmap of the size the view wants for its content.
     */
    public static Bitmap getBitmapFromView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
