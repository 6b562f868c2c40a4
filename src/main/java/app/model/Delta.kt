package app.model

/**
 * The time step of one frame update, in milliseconds.
 */
class Delta(@JvmField val ms: Long)
