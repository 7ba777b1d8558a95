/*
 * Numeric helpers for rounding, sign tests, step snapping, logarithms and wrapping modulo; the
 * long helpers use Math on API level 24 and above and hand-written equivalents below that.
 */
package app.geo;

import android.os.Build;

/**
 * Numeric helper functions.
 *
 */
public final class MathUtils {

    public static final MathUtils INSTANCE = new MathUtils();

    public static boolean hasOppositeSigns(double a, double b) {
        return a < 0 && b >= 0 || b < 0 && a >= 0;
    }

    private MathUtils() {
        super();
    }

    /**
     * Rounds the given value to the given decimal places number.
     */
    public static double roundTo(double value, int decPlaces) {
        double factor = 10.0;
        // rint rounds ties to even, e.g. 1.25 to one place: 12.5 becomes 12, returning 1.2.
        double places = Math.pow(factor, decPlaces);
        double tmp = value * places;
        double tmp2 = Math.rint(tmp);
        return tmp2 / places;
    }

    public final long absLong(long a) {
        return Build.VERSION.SDK_INT >= 24 ? Math.abs(a) : (a < 0 ? -a : a);
    }

    public static int orderOfMagnitude(double value) {
        return value == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(value)));
    }

    public static double ceilToStep(double value, double step) {
        // Off-step values snap up, e.g. 7 with step 5: ceil(1.4) is 2, giving 10.
        return value % step == 0 ? value : (int) Math.ceil(value / step) * step;
    }

    public static double floorToStep(double value, double step) {
        return value % step == 0 ? value : (int) Math.floor(value / step) * step;
    }


    public static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Returns the maximum value of the given two long values.
     */
    public final long maxLong(long a, long b) {
        return Build.VERSION.SDK_INT >= 24 ? Math.max(a, b) : (a > b ? a : b);
    }

    public final long modLong(long a, int b) {
        if (b == 0) return 0;
        if (a > 0) return a % b;
        // Negatives rise by repeated b until non-negative, e.g. -7 with b 3 ends at 2.
        while (a < 0) {
            a += b;
        }
        return a;
    }

    public static float floatMod(float a, int b) {
        // For positive b, negatives wrap into [0, b), e.g. -1 with b 360 gives 359.
        return a >= b ? (a % b) : (a < 0 ? (a % b + b) % b : a);
    }

    public static int intMod(int a, int b) {
        return a >= b ? (a % b) : (a < 0 ? (a % b + b) % b : a);
    }

}
