package app.state;

import u2.f0_2;

public class PanelState {
    public boolean active;
    public f3.a_2<f0_2> onDismiss;
    public f3.a_2<f0_2> onHide;
    public f3.a_2<f0_2> onShow;
    public Slot[] slots;
    public boolean visible;
    public String title;
    public int index;

    public PanelState(boolean visible) {
        this.visible = visible;
    }

    /**
     * Leaves visible and active false, and slots, title and callbacks null.
     */
    public PanelState() {
    }
}
