package app.workout

import animal.AnimalScene
import app.creature.Host
import app.creature.HostProvider
import app.model.LandscapeContext
import core.AppContext
import core.Clock
import landscape.Landscape
import landscape.LandscapeView
import park.ParkScene
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.WalkPath
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineObject
import skeleton.SkeletonCreature
import spinebody.SpineBodyController
import town.ActorContext
import town.cat.Cat
import town.cat.CatBrowseScript

/**
 * The scene's part for the landscape characters: a park world with the grandpa's home door and
 * path waypoints, run on a simulated clock that starts at [start] ms (the seed of the scripts'
 * clock-seeded randoms) until the world is closed.
 */
class World(start: Long = 1_000L) : AutoCloseable {
    var time = start
    val renderer = MpPixiRenderer()
    val stage = Stage()
    val world = Container()
    val view = LandscapeView()
    val path = WalkPath()
    val host: Host
    val context: LandscapeContext
    val cats = mutableListOf<Cat>()

    init {
        Clock.timeSource = { time }
        stage.camera.setSize(800f, 600f)
        stage.addChild(world)
        val owner = object : HostProvider {
            override fun getHost(): Host = host
        }
        context = LandscapeContext(renderer, stage, AppContext(), owner)
        val park = ParkScene()
        Landscape(context, view, park)
        park.setContainer(world)
        host = Host(AnimalScene(context, LandscapeView()), world, renderer)
        for ((id, x, z) in listOf(
            Triple(0, 700, 180), Triple(1, 100, 180), Triple(2, 400, 200), Triple(3, 330, 220), Triple(18, 250, 250),
            Triple(9, 480, 220), Triple(7, 540, 230), Triple(8, 600, 240), Triple(12, 520, 250), Triple(14, 600, 270),
            Triple(15, 650, 250), Triple(10, 620, 220), Triple(11, 560, 205), Triple(13, 500, 190), Triple(20, 450, 170),
            Triple(24, 0, 270),
        )) path.add(id, x.toFloat(), z.toFloat())
        for ((a, b) in listOf(2 to 3, 3 to 18, 2 to 9, 9 to 7, 7 to 8, 9 to 0, 2 to 1, 2 to 20, 9 to 12,
            12 to 14, 14 to 15, 15 to 10, 10 to 11, 11 to 13, 13 to 20)) path.link(a, b)
        creature("door", 400f, 199f)
    }

    override fun close() {
        Clock.timeSource = { System.currentTimeMillis() }
    }

    fun creature(name: String, x: Float = 0f, z: Float = 0f): SkeletonCreature {
        val body = SpineBodyController(context.getAtlas(), SpineObject(context.getSkeletonData()))
        body.setFileNames(arrayOf("$name.skel"))
        val c = SkeletonCreature(context, body)
        c.name = name
        c.landscapeView = view
        c.walkPath = path
        c.worldX = x
        c.worldZ = z
        world.addChild(c)
        return c
    }

    /** The grandpa run by his Dog; the stick leaves his hand on the throw clip's "stick" key. */
    fun grandpa(): Dog {
        val g = creature("grandpa", 400f, 202f)
        g.getBody().getView().defineEvent("mini_scene/throw_stick", 0.4f, "stick")
        g.script = Dog(g)
        return g.script as Dog
    }

    fun cat(minX: Float, maxX: Float): Cat {
        val cat = Cat(ActorContext())
        cat.doAdded()
        cats.add(cat)
        val script = CatBrowseScript(cat)
        script.minWorldX = minX
        script.maxWorldX = maxX
        cat.script = script
        return cat
    }

    /** Runs ms of frames; each child of the world and each cat gets every frame. */
    fun run(ms: Long, frame: Long = 50L, onFrame: () -> Unit = {}) {
        var left = ms
        while (left > 0) {
            time += frame
            left -= frame
            for (c in world.children.toList())
                if (c is Actor2d && c.parent === world) c.tick(frame)
            cats.toList().forEach { it.tick(frame) }
            onFrame()
        }
    }
}
