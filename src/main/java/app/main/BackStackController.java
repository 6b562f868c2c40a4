/*
 * Keeps a stack of visited locations and switches the app's selected location whenever that stack
 * is popped. The constructor creates the stack, sets the root location to "#home", and subscribes
 * to the stack's pop event and the host's reset event. selectLocation pushes or replaces location
 * entries. changeRootLocation moves the fallback target that a pop uses when the event's item is
 * null or has no id. A host reset empties the stack, and release unsubscribes both listeners and
 * drops the host and the stack.
 */
package app.main;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.LocationManager;

import app.host.HostContext;

import core.Log;

import app.boot.Bootstrap;

import app.check.Check;

import app.core.AppContainer;

/**
 * Switches the selected location when the back stack is popped.
 */
public class BackStackController {
    /**
     * Set by the constructor and cleared by release; the pop listener reaches it through getHost.
     */
    private HostContext host;
    /**
     * Registered on the host's onReset event in the constructor; empties the back stack whenever
     * the host resets.
     */
    private final EventListener stackChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event value) {
            getBackStack().clear();
        }
    };

    private BackStack backStack;
    /**
     * Fallback location for a pop whose item is null or has a null id; starts as "#home" and is
     * changed only by changeRootLocation.
     */
    private String rootLocationId;
    private EventListener stackPopListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStack.BackStackEvent e = (BackStack.BackStackEvent) event;

            BackStack.BackStackItem top = e.item;
            // Items of any other type are ignored, but a null item passes this check and falls
            // back to the root location below.
            if (!(top instanceof BackStack.LocationBackStackItem) && top != null) return;

            // Example: with a null item and the default root, the code selects "#home"; a location
            // item with id "abc" selects "abc".
            String locationId = rootLocationId;
            BackStack.BackStackItem item = e.item;
            if (item != null) {
                locationId = ((BackStack.LocationBackStackItem) item).locationId;
                if (locationId == null) {
                    locationId = rootLocationId;
                }
            }

            Log.i("YoBackStackController", "onBackStackPop: switching location to " + locationId);
            LocationManager manager = AppContainer.getInstance().getModel().getLocationManager();
            manager.selectLocation(locationId, true);
            // Selecting only stages the change; apply makes it take effect before the host is
            // asked to redraw.
            manager.apply();

            getHost().requestUpdate(true);
        }
    };

    /**
     * Both listeners are attached here, so release must be called to detach them.
     */
    public BackStackController(HostContext host) {
        backStack = new BackStack();
        rootLocationId = "#home";

        this.host = host;
        this.backStack.onPop.addListener(stackPopListener);
        this.host.onReset.addListener(stackChangeListener);
    }

    private HostContext getHost() {
        return host;
    }

    private BackStack getBackStack() {
        return backStack;
    }

    /**
     * Sets the root location, then drops the top entry if it is a location item whose id equals
     * the new root, so the stack does not keep a step back to the root itself.
     */
    public void changeRootLocation(String locationId) {
        Log.i("YoBackStackController", "changeRootLocation: " + locationId);
        Bootstrap.check();
        Check.notNull(locationId, "location id can not be null");
        rootLocationId = locationId;

        if (backStack.isEmpty()) {
            return;
        }

        BackStack.BackStackItem item = backStack.peek();
        if (item instanceof BackStack.LocationBackStackItem) {
            if (locationId.equals(((BackStack.LocationBackStackItem) item).locationId)) {
                backStack.pop();
            }
        }
    }

    /**
     * Detaches both listeners and nulls the fields; any later call that touches the stack would
     * fail, so nothing else may be called after this.
     */
    public void release() {
        backStack.onPop.removeListener(stackPopListener);
        if (host != null) {
            host.onReset.removeListener(stackChangeListener);
        }
        host = null;
        backStack = null;
    }

    /**
     * Pushes a location item unless it equals the current top. With replaceTopIfSameType set,
     * nothing is pushed while the stack is empty, and a location item on top is replaced.
     */
    public void selectLocation(String locationId, boolean replaceTopIfSameType) {
        Log.i("YoBackStackController", "onLocationSelect: " + locationId);
        Bootstrap.check();
        Check.notNull(locationId, "locationId can't be null");
        Check.isTrue(!"#home".equals(locationId), "Home not allowed here");

        // A null top is treated as an empty stack.
        BackStack.BackStackItem top = backStack.peek();
        // In replace mode an empty stack gets no entry at all.
        if (replaceTopIfSameType && top == null) {
            Log.i("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        BackStack.BackStackItem newItem = new BackStack.LocationBackStackItem(locationId);
        // Selecting the location already on top is a no-op in both modes.
        if (newItem.equals(top)) {
            Log.i("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        // Example: top is a location item for "a" and "b" is selected with replace mode on, so "b"
        // replaces "a" and the stack depth does not change.
        if (replaceTopIfSameType && top instanceof BackStack.LocationBackStackItem) {
            backStack.replaceTop(newItem);
            return;
        }
        backStack.push(newItem);
    }

    /**
     * The result comes straight from the stack's goBack call.
     */
    public boolean canGoBack() {
        Bootstrap.check();
        return this.backStack.goBack();
    }
}
