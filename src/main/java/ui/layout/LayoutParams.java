package ui.layout;

import java.util.List;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DobUtil;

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

    /**
     * Stacks the visible children up from the bottom padding, the last one lowest, each centered
     * between the side paddings.
     */
    @Override
    public void apply(LayoutContainer container, float width, float height) {
        float bottom = height - paddingBottom;
        List<DisplayObject> children = container.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            if (!child.isVisible()) continue;
            if (child instanceof HContainer) ((HContainer) child).layoutItems();
            bottom -= DobUtil.getHeight(child);
            child.setX(Math.max(paddingHorizontal, (width - DobUtil.getWidth(child)) / 2));
            child.setY(bottom);
        }
    }
}
