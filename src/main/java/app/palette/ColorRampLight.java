/*
 * A single shared two-stop gradient, from position 0 to 20, with the same stops as ColorRampDark.
 */
package app.palette;

import color.ColorGradient;
import gradient.GradientStop;

public final class ColorRampLight extends ColorGradient {
    public static final ColorRampLight INSTANCE = new ColorRampLight();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private ColorRampLight() {
        super(new GradientStop[]{new GradientStop(0.0F, 32168), new GradientStop(20.0F, 1712936)});
    }
}
