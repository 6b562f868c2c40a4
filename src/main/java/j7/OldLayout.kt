package j7

/**
 * The base of a container's layout; the plain one places children as they are.
 */
open class OldLayout
