package app.main

/** The extras of the app's notification intents, read when a notification is tapped. */
object NotificationExtras {
    const val TITLE = "title"
    const val TEXT = "text"
    const val ID = "id"
}
