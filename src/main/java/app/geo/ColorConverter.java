package app.geo;

import android.graphics.Color;
import mathutil.FloatConverter;

/**
 * A helper class to convert colors
 *
 */
public final class ColorConverter {

    public static final ColorConverter INSTANCE = new ColorConverter();

    /**
     * Converts given RGB color value to HSV.
     *
     * @param rgbR Red
     * @param rgbG Green
     * @param rgbB Blue
     * @return HSV information
     */
    private final Hsv rgbToHsv(int rgbR, int rgbG, int rgbB) {
        // Result hue is 0..360, saturation and value are percentages 0..100, all rounded.
        Hsv hsv = new Hsv();
        int min = Math.min(Math.min(rgbR, rgbG), rgbB);
        int max = Math.max(Math.max(rgbR, rgbG), rgbB);
        float delta = max - min;
        // Black has max 0; this guard avoids dividing by zero.
        hsv.setSaturation(max == 0 ? 0.0F : (100 * delta / max));
        // Zero saturation means gray, where delta is zero, so hue is pinned to 0 instead of
        // dividing.
        if (hsv.getSaturation() == 0.0F) {
            hsv.setHue(0.0F);
        }
        else if (rgbR == max) {
            hsv.setHue((rgbG - rgbB) * 60.0F / delta);
        }
        else if (rgbG == max) {
            hsv.setHue(120.0F + 60.0F * (rgbB - rgbR) / delta);
        }
        else if (rgbB == max) {
            hsv.setHue(240.0F + 60.0F * (rgbR - rgbG) / delta);
        }

        // The red-max case yields -60..60, so negatives are lifted, e.g. -30 becomes 330.
        if (hsv.getHue() < 0) {
            hsv.setHue(hsv.getHue() + 360.0F);
        }

        // Integer division truncates before rounding, e.g. max 200 gives 78.
        hsv.setValue(Math.round(100 * max / 255));
        hsv.setHue(Math.round(hsv.getHue()));
        hsv.setSaturation(Math.round(hsv.getSaturation()));
        return hsv;
    }

    /**
     * Converts given HSV color value to RGB.
     *
     * @param hsv HSV value to convert.
     */
    private final Rgb hsvToRgb(Hsv hsv) {
        Rgb rgb = new Rgb();

        // Value 100 maps to 255 on all three channels.
        if (hsv.getSaturation() == 0) {
            /* We have a gray scale.  Strictly speaking, Hue is
             * undefined, but generally RGB in gray scale will
             * have the same value for R, G and B,
             * so we'll convert it to that.
             */
            rgb.setRed(FloatConverter.toInt(hsv.getValue() * 2.55));
            rgb.setGreen(rgb.getRed());
            rgb.setBlue(rgb.getRed());
        }
        else {
            int i;
            double f;
            int p, q, t;

            // These conversions modify the caller's Hsv object in place.
            hsv.setHue(hsv.getHue() / 60); /* Convert hue to be in 0-6 range. */
            hsv.setSaturation(hsv.getSaturation() / 100); /* Convert it to a fraction */
            hsv.setValue(hsv.getValue() * 2.55F); /* Scale value to the 0-255 channel range */

            i = (int) Math.floor(hsv.getHue()); /* Integer part of hue. */
            f = hsv.getHue() - i; /* Fractional part of hue. */

            p = (int) (hsv.getValue() * (1 - hsv.getSaturation()));
            q = (int) (hsv.getValue() * (1.0 - hsv.getSaturation() * f));
            t = (int) (hsv.getValue() * (1.0 - hsv.getSaturation() * (1.0 - f)));

            // The integer hue picks one of six 60-degree sectors; default handles sector 5, 300 to
            // 360 degrees.
            switch (i) {
                case 0: {
                    rgb.setRed((int) hsv.getValue());
                    rgb.setGreen(t);
                    rgb.setBlue(p);
                    break;
                }
                case 1: {
                    rgb.setRed(q);
                    rgb.setGreen((int) hsv.getValue());
                    rgb.setBlue(p);
                    break;
                }
                case 2: {
                    rgb.setRed(p);
                    rgb.setGreen((int) hsv.getValue());
                    rgb.setBlue(t);
                    break;
                }
                case 3: {
                    rgb.setRed(p);
                    rgb.setGreen(q);
                    rgb.setBlue((int) hsv.getValue());
                    break;
                }
                case 4: {
                    rgb.setRed(t);
                    rgb.setGreen(p);
                    rgb.setBlue((int) hsv.getValue());
                    break;
                }
                default: {
                    rgb.setRed((int) hsv.getValue());
                    rgb.setGreen(p);
                    rgb.setBlue(q);
                    break;
                }
            }

            rgb.setRed(Math.round(rgb.getRed()));
            rgb.setGreen(Math.round(rgb.getGreen()));
            rgb.setBlue(Math.round(rgb.getBlue()));
        }

        return rgb;
    }

    /**
     * Adds step and brings the result into 0..360, e.g. 270 plus 180 gives 90.
     */
    private final float wrapDegrees(float degrees, float step) {
        float d = degrees;
        d += step;

        while (d >= 360) {
            d -= 360;
        }
        while (d < 0) {
            d += 360;
        }
        return d;
    }

    private ColorConverter() {
        super();
    }

    /**
     * Rotates the hue by 180 degrees, keeping saturation and value.
     */
    private final Rgb complement(int r, int g, int b) {
        Hsv hsv = rgbToHsv(r, g, b);
        hsv.setHue(wrapDegrees(hsv.getHue(), 180));
        return hsvToRgb(hsv);
    }

    /**
     * Uses full opacity unless bit 2 of the mask says an alpha was given.
     */
    public static int complementWithAlpha$default(ColorConverter converter, int color, int alpha, int mask, Object marker) {
        // When bit value 2 of mask is set, the alpha argument is ignored and 255 is used.
        return converter.complementWithAlpha(color, (mask & 2) != 0 ? 255 : alpha);
    }

    /**
     * Kotlin callers omit the alpha, which then is fully opaque.
     */
    public static int complementWithAlpha(int color) {
        return complementWithAlpha$default(INSTANCE, color, 0, 2, null);
    }

    /**
     * Returns the complement of the color in the arguments using the given alpha value.
     *
     * @param color color to complement
     * @param alpha alpha value of the result
     * @return the complementary color
     */
    public final int complementWithAlpha(int color, int alpha) {
        // The alpha of the input color is dropped; only its RGB channels are complemented.
        Rgb rgb = complement(Color.red(color), Color.green(color), Color.blue(color));
        return Color.argb(alpha, rgb.getRed(), rgb.getGreen(), rgb.getBlue());
    }

    /**
     * Hue in degrees; saturation and value in percent.
     */
    private static final class Hsv {
        private float hue;
        private float saturation;
        private float value;

        public final float getHue() {
            return this.hue;
        }

        public final float getSaturation() {
            return this.saturation;
        }

        public final float getValue() {
            return this.value;
        }

        public final void setHue(float f) {
            this.hue = f;
        }

        public final void setSaturation(float i) {
            this.saturation = i;
        }

        public final void setValue(float d) {
            this.value = d;
        }

    }

    private static final class Rgb {

        private int red;
        private int green;
        private int blue;

        public final int getBlue() {
            return this.blue;
        }

        public final int getGreen() {
            return this.green;
        }

        public final int getRed() {
            return this.red;
        }

        public final void setBlue(int i) {
            this.blue = i;
        }

        public final void setGreen(int i) {
            this.green = i;
        }

        public final void setRed(int i) {
            this.red = i;
        }

    }
}
