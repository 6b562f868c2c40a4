/*
 * Parses a landscape manifest JSON into typed fields and writes it back out. Changes to the
 * default view and orientation infos go through SealedManifest: each setter calls checkModifiable,
 * which passes only while modifySealed runs on the object or on its parent. ViewManifest is built
 * with the manifest as its parent, so the manifest's modifySealed also unlocks it.
 * serializeToString copies the source JSON and replaces defaultView and orientationInfo, so other
 * keys survive.
 */
package yo.lib.mp.model.landscape

import app.gl.Point
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.pixi.Size

/**
 * A landscape's manifest (its landscape.ywlj JSON). Its fields are sealed: they may be changed only
 * inside modifySealed.
 */
class LandscapeManifest private constructor(private val json: JSONObject) : SealedManifest(null) {
    /**
     * optString yields "" for a missing key, which becomes null here.
     */
    val name: String? = json.optString("name").ifEmpty { null }

    val surpriseMenuUi: MenuUi? = json.optJSONObject("surpriseMenuUi")?.let { MenuUi(it) }

    val defaultView = ViewManifest(this, json.optJSONObject("defaultView") ?: JSONObject())

    private val orientationInfos = HashMap<String, OrientationInfo>()

    init {
        // A missing orientationInfo object leaves the map empty.
        val infos = json.optJSONObject("orientationInfo") ?: JSONObject()
        for (key in infos.keys()) orientationInfos[key] = OrientationInfo(infos.getJSONObject(key))
    }

    fun getOrientationInfo(name: String): OrientationInfo? = orientationInfos[name]

    /**
     * A null info removes the entry for that orientation name.
     */
    fun setOrientationInfo(name: String, info: OrientationInfo?) {
        checkModifiable()
        if (info == null) orientationInfos.remove(name) else orientationInfos[name] = info
    }

    fun serializeToString(): String {
        val infos = JSONObject()
        for ((key, info) in orientationInfos) infos.put(key, info.toJson())
        // Copying through toString leaves the parsed json untouched, so every call starts from the
        // same source.
        return JSONObject(json.toString())
            .put("defaultView", defaultView.toJson())
            .put("orientationInfo", infos)
            .toString()
    }

    /** What the landscape adds to the surprises menu. */
    class MenuUi(json: JSONObject) {
        /**
         * A missing children array gives an empty list through objects().
         */
        val children: List<MenuItem> = json.optJSONArray("children").objects().map { MenuItem(it) }
    }

    class MenuItem(json: JSONObject) {
        /**
         * getString throws JSONException when id or label is absent.
         */
        val id: String = json.getString("id")
        val label: String = json.getString("label")
        val emoji: String? = json.optString("emoji").ifEmpty { null }
    }

    /** The default view: where its horizon lies (-1 = not known) and whether the sky was masked by the server. */
    class ViewManifest(parent: SealedManifest, json: JSONObject) : SealedManifest(parent) {
        var horizonLevel: Int = json.optInt("horizonLevel", -1)
            set(value) {
                checkModifiable()
                field = value
            }
        var wasSkyAutoMasked: Boolean = json.optBoolean("wasSkyAutoMasked")
            set(value) {
                checkModifiable()
                field = value
            }

        /**
         * Only these two keys are written, so any other keys of the source defaultView are lost on
         * serialize.
         */
        internal fun toJson(): JSONObject = JSONObject()
            .put("horizonLevel", horizonLevel)
            .put("wasSkyAutoMasked", wasSkyAutoMasked)
    }

    /** How the landscape is framed in one orientation: the size shown and the pivot. */
    class OrientationInfo() {
        var undisclosedSize: Size? = null
        var pivot: Point? = null

        internal constructor(json: JSONObject) : this() {
            // Each part is read only when its object is present; a pivot lacking x or y throws.
            json.optJSONObject("undisclosedSize")?.let {
                undisclosedSize = Size(it.getDouble("width").toFloat(), it.getDouble("height").toFloat())
            }
            json.optJSONObject("pivot")?.let { pivot = Point(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) }
        }

        internal fun toJson(): JSONObject {
            val json = JSONObject()
            undisclosedSize?.let { json.put("undisclosedSize", JSONObject().put("width", it.width).put("height", it.height)) }
            pivot?.let { json.put("pivot", JSONObject().put("x", it.x).put("y", it.y)) }
            return json
        }
    }

    companion object {
        fun parse(json: JSONObject) = LandscapeManifest(json)
    }
}

/** Fields that may be changed only inside modifySealed, of this object or of its parent. */
abstract class SealedManifest(private val parent: SealedManifest?) {
    private var unsealed = 0

    /**
     * Walks up the parent chain, e.g. a ViewManifest is modifiable while its manifest's counter is
     * above zero.
     */
    private fun isModifiable(): Boolean = unsealed > 0 || parent?.isModifiable() == true

    fun modifySealed(block: () -> Unit) {
        // A counter rather than a flag lets calls nest, and finally restores it even when block
        // throws.
        unsealed++
        try {
            block()
        } finally {
            unsealed--
        }
    }

    protected fun checkModifiable() = check(isModifiable()) { "Sealed: change it inside modifySealed" }
}

/**
 * Assumes every element is an object; getJSONObject throws otherwise.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
