/*
 * Two fixed int constants that the compiler inlines wherever they are used.
 */
package app.resources;

public final class ColorIds {
    public static final int colorPrimary = 2131034124;
    public static final int colorAccent = 2131034125;

}
