/*
 * Writes a display cutout mode into window layout parameters without applying them to any window.
 */
package app.main;

import android.view.WindowManager;

public final class DisplayCutoutHelper {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
