/*
 * A single shared two-stop gradient, from position 0 to 20, using the same stops as
 * ColorRampLight.
 */
package app.palette;

import color.ColorGradient;
import gradient.GradientStop;

public final class ColorRampDark extends ColorGradient {
    public static final ColorRampDark INSTANCE = new ColorRampDark();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private ColorRampDark() {
        super(new GradientStop[]{new GradientStop(0.0F, 32168), new GradientStop(20.0F, 1712936)});
    }
}
