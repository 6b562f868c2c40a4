package app.ui

/**
 * Why StoragePermissionWizard asks for storage access.
 */
enum class PermissionMode {
    SAVE_LANDSCAPE,
    MIGRATION,
    RESTORATION
}
