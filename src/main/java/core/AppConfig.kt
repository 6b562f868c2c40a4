package core

/**
 * Build flags. This build is a plain release: every flag is off.
 */
object AppConfig {
    val debug = false
    val isDeveloperBuild = false
    val isStoreShotsMode = false
    val isVideoCaptureMode = false
    val isTesting = false
}
