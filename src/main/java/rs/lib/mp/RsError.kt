package rs.lib.mp

/**
 * A task's error: an id such as "error" or "maskDownloadError", a message for the user, and an
 * internal message for reports.
 */
class RsError(val id: String, val message: String? = null, private val internalMessage: String? = null) {
    fun getInternalMessage(): String? = internalMessage

    override fun toString(): String = "RsError(id=$id, message=$message, internalMessage=$internalMessage)"
}
