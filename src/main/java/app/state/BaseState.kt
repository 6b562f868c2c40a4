package app.state

/**
 * Base of the small UI state holders: keeps the flag each one is created with.
 */
open class BaseState(@JvmField var flag: Boolean)
