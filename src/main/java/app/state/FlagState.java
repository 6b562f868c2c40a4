/*
 * A BaseState that always passes true to its parent and adds a separate mutable flag that starts
 * false.
 */
package app.state;

public final class FlagState extends BaseState {
    private boolean enabled;

    public FlagState() {
        super(true);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
