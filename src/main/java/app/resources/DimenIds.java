/*
 * One fixed int constant that the compiler inlines wherever it is used.
 */
package app.resources;

public final class DimenIds {
    public static final int marginSize = 2131165293;

}
