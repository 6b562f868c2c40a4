package permission

/**
 * Gets the grant results of a permission request; an empty array means the request was
 * interrupted.
 */
interface PermissionCallback {
    fun onPermissionResult(grantResults: IntArray)
}
