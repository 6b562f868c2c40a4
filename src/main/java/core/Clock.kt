package core

import android.os.Looper

object Clock {
    private var main: ThreadController? = null
    private var mainLooper: Looper? = null

    @JvmStatic
    val mainThread: ThreadController
        get() {
            val looper = Looper.getMainLooper()
            if (looper !== mainLooper) {
                main = ThreadController(looper)
                mainLooper = looper
            }
            return main!!
        }

    /**
     * Where now() reads the time; a simulation of the landscape characters runs on its own clock.
     */
    @JvmStatic
    var timeSource: () -> Long = { System.currentTimeMillis() }

    /**
     * Wall-clock time in ms.
     */
    @JvmStatic
    fun now(): Long = timeSource()
}
