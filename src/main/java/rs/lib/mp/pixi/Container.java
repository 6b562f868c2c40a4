package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

/**
 * A display object with children, drawn in list order.
 */
public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();
    private boolean interactive;

    public List<DisplayObject> getChildren() { return children; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean interactive) { this.interactive = interactive; }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** A child that has a parent is taken from it first. */
    public void addChildAt(DisplayObject child, int index) {
        if (child.parent == this) {
            int old = children.indexOf(child);
            children.remove(old);
            if (old < index) index--;
        } else if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(index, child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    /** The direct children whose name contains a match of the filter. */
    public List<DisplayObject> queryChildren(Regex filter) {
        List<DisplayObject> result = new ArrayList<>();
        for (DisplayObject child : children) {
            String name = child.getName();
            if (name != null && filter.containsMatchIn(name)) result.add(child);
        }
        return result;
    }

    /** A container tints its children. */
    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (DisplayObject child : children) child.setColor(color);
    }

    /** The children take this container's color transform. */
    @Override
    protected void updateColor() {
        if (colorTransform == null) return;
        for (DisplayObject child : children) {
            System.arraycopy(colorTransform, 0, child.requestColorTransform(), 0, 8);
            child.applyColorTransform();
        }
    }
}
