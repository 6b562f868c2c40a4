/*
 * A mutable holder of panel data and three Kotlin callbacks that return nothing; every field is
 * public and is written directly.
 */
package app.state;

import kotlin.Unit;

public class PanelState {
    public boolean active;
    public kotlin.jvm.functions.Function0<Unit> onDismiss;
    public kotlin.jvm.functions.Function0<Unit> onHide;
    public kotlin.jvm.functions.Function0<Unit> onShow;
    public Slot[] slots;
    public boolean visible;
    public String title;
    public int index;

    public PanelState(boolean visible) {
        this.visible = visible;
    }

    /**
     * Leaves visible and active false, index 0, and all references null.
     */
    public PanelState() {
    }
}
