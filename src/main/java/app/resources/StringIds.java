/*
 * Two fixed int constants that the compiler inlines wherever they are used.
 */
package app.resources;

public final class StringIds {
    public static final int titleText = 2131623938;
    public static final int subtitleText = 2131623939;

}
