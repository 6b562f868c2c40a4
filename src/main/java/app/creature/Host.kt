package app.creature

import rs.lib.mp.pixi.Container

/** The landscape that hosts a character: its landscape (screen), world container and event queue. */
class Host(
    private val landscape: Any?,
    private val container: Container?,
    val eventQueue: Any,
) {
    fun getLandscape(): Any? = landscape

    fun getContainer(): Container? = container
}
