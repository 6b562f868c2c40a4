/*
 * A town creature whose taps reset its idle timer and, when its CatBrowseScript is running, push
 * it to the edge of the walk range; each tick advances its CatBody animation before the base actor
 * tick.
 */
package town.cat

import core.FloatRange
import core.Logger
import creatures.Creature
import features.AppFeatures
import rs.lib.mp.pixi.InteractionEvent
import town.ActorContext
import town.TownActor

class Cat(context: ActorContext) : TownActor(context) {
    init {
        // Takes the shared creature count and then increments it, so cats built one after another
        // get consecutive numbers.
        name = "cat-${Creature.instanceCount}"
        Creature.instanceCount++

        setBody(CatBody(this, context.assets().armatureFactory("cat")))
        skinNames = arrayOf("cat-01")
    }

    override fun doAdded() {
        super.doAdded()
        setWorldPosition(AppFeatures.scale() * 10f, AppFeatures.scale() * 10f)
    }

    override fun doTap(e: InteractionEvent) {
        resetIdle()

        val script = script
        if (script is CatBrowseScript) {
            script.onMouseDown()
        } else
            Logger.warn("Cat.onMouseDown() Not a browse script")
    }

    override fun tick(t: Long) {
        if (isDisposed)
            return

        // Advance the body animation
        if (skeletonBody.isAnimating())
            skeletonBody.update(t)

        super.tick(t)
    }

    val body: CatBody
        get() = skeletonBody as CatBody

    fun randomizeBodyColor() {
        body.randomizeColor()
    }

    companion object {
        val moveSpeedRange = FloatRange(0.02f, 0.12f)
    }
}
