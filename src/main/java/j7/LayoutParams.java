package j7;

/**
 * A layout with side and bottom paddings and an alignment for a container.
 */
public class LayoutParams extends OldLayout {
    float paddingHorizontal;
    float paddingBottom;
    int alignment;

    public void setPaddingHorizontal(float value) {
        paddingHorizontal = value;
    }

    public void setPaddingBottom(float value) {
        paddingBottom = value;
    }

    public void setAlignment(int value) {
        alignment = value;
    }
}
