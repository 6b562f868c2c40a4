package app.model;

import rs.lib.mp.event.Signal;

public final class ObservableInt {
    // Built through the Kotlin default-argument constructor
    public Signal<Object> changed = new Signal<>(false, 1, null);
    private int value;

    public final void setValue(int value) {
        // Equal values dispatch nothing. Since the field starts at 0, setting 0 first never
        // notifies.
        if (this.value != value) {
            this.value = value;
            Signal.dispatch$default(this.changed, null, 1, null);
        }
    }
}
