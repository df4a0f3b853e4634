/*
 * Callback through which a map view reports which car was picked.
 */
package com.caldevan.android_keeptrack;

public interface CarMapListener {
    void onCarSelected(final Car pCar);

}
