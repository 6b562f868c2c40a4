package rs.lib.mp.event

/**
 * Base of the values that signals carry.
 */
open class Event
