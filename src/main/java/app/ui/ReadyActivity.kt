package app.ui

/**
 * An activity that tells its fragments whether it is ready to host their views.
 */
interface ReadyActivity {
    fun isReady(): Boolean
}
