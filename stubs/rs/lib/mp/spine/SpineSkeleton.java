// Stand-in for the skeletal-animation runtime's skeleton (the spine player is not available here).
package rs.lib.mp.spine;

/** The posed skeleton of a {@link SpineObject}: its skin and whether it stands in the setup pose. */
public class SpineSkeleton {
    private String skin = "default";
    private boolean setupPose = true;

    public String getSkin() { return skin; }
    public void setSkin(String skin) { this.skin = skin; }
    public boolean isSetupPose() { return setupPose; }
    public void setToSetupPose() { setupPose = true; }
    void posed() { setupPose = false; }
}
