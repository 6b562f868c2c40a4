package app.model;

import rs.lib.mp.event.Signal;

public final class ObservableInt {
    // Dispatches null once per change of value
    public Signal<Object> changed = new Signal<>();
    private int value;

    public final void setValue(int value) {
        // Equal values dispatch nothing. Since the field starts at 0, setting 0 first never
        // notifies.
        if (this.value != value) {
            this.value = value;
            this.changed.dispatch(null);
        }
    }
}
