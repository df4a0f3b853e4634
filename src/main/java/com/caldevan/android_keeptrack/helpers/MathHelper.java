package com.caldevan.android_keeptrack.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathHelper {

    /**
     * Rounds half up to the given number of decimal places. The result prints with exactly that
     * many places: round(353.0, 0) gives "353", round(1.355, 2) gives "1.36".
     */
    public static BigDecimal round(double value, int places) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        return bd.setScale(places, RoundingMode.HALF_UP);
    }
}
