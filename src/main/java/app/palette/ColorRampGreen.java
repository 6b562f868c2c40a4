/*
 * A single shared two-stop gradient from position 0 to 20 that starts at the same color as the
 * other ramps.
 */
package app.palette;

import color.ColorGradient;
import gradient.GradientStop;

public final class ColorRampGreen extends ColorGradient {
    public static final ColorRampGreen INSTANCE = new ColorRampGreen();

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private ColorRampGreen() {
        super(new GradientStop[]{new GradientStop(0.0F, 32168), new GradientStop(20.0F, 399435)});
    }
}
