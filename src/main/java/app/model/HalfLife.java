/*
 * Exposes one float constant through a static getter and holds no other state.
 */
package app.model;

public final class HalfLife {
    // -ln(0.5), i.e. ln 2
    private static final float decayConstant = (float)(-Math.log(0.5));

    public static final float getDecayConstant() {
        return decayConstant;
    }
}
