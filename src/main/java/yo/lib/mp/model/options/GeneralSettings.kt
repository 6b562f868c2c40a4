package yo.lib.mp.model.options

/** Counters and state kept across starts. */
object GeneralSettings {
    /** Starts of the app so far, this one included. */
    @JvmStatic
    val activitySessionCount: Long
        get() = number("activity_session_count")

    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = flag("new_landscapes_notification_pending")
        set(value) = setFlag("new_landscapes_notification_pending", value)

    internal fun countSession() = setNumber("activity_session_count", activitySessionCount + 1)
}
