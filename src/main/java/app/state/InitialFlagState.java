/*
 * A BaseState built from a boolean the caller supplies, plus its own mutable flag; that argument
 * never sets enabled, which starts false.
 */
package app.state;

public final class InitialFlagState extends BaseState {
    private boolean enabled;

    public InitialFlagState(boolean defaultFlag) {
        super(defaultFlag);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
