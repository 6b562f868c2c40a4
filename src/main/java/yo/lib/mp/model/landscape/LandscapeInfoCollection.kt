package yo.lib.mp.model.landscape

import org.json.JSONObject

/** The landscapes the app knows, by id; they ship in landscapes.json. */
object LandscapeInfoCollection {
    private val infos: MutableMap<String, LandscapeInfo> by lazy {
        val text = javaClass.getResourceAsStream("/yo/lib/mp/model/landscapes.json")!!.use { it.readBytes().decodeToString() }
        val json = JSONObject(text)
        json.keys().asSequence().associateWith { LandscapeInfo(it, json.getJSONObject(it)) }.toMutableMap()
    }

    /** A landscape the user made, known from now on. */
    @JvmStatic
    fun add(info: LandscapeInfo) {
        infos[info.id] = info
    }

    internal val all: Collection<LandscapeInfo>
        get() = infos.values

    @JvmStatic
    fun get(id: String): LandscapeInfo = infos[id] ?: throw IllegalArgumentException("Unknown landscape $id")

    @JvmStatic
    fun getOrNull(id: String): LandscapeInfo? = infos[id]
}
