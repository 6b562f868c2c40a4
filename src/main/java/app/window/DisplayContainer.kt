package app.window

/**
 * The window that guides are shown in.
 */
open class DisplayContainer
