package features

/**
 * Per-landscape feature switches.
 */
open class LandscapeFeatures
