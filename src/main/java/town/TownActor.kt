package town

import creatures.Creature
import creatures.CreatureBody
import rs.lib.mp.pixi.InteractionEvent

/** A creature of the town scene, made with the scene's context; it counts its idle time. */
open class TownActor(val context: ActorContext) : Creature() {
    var skinNames: Array<String> = arrayOf()
    var idleTime = 0L
        private set

    fun setBody(body: CreatureBody) {
        skeletonBody = body
    }

    /** Called when the actor is added to the scene. */
    open fun doAdded() {
    }

    open fun doTap(e: InteractionEvent) {
    }

    fun setWorldPosition(x: Float, y: Float) {
        worldX = x
        worldY = y
    }

    fun resetIdle() {
        idleTime = 0L
    }

    override fun tick(t: Long) {
        idleTime += t
        super.tick(t)
    }
}
