package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * A pointer event on a display object.
 */
class InteractionEvent : Event()
