/*
 * Mutable row model for lists, holding display texts, an int type, selection and enabled state,
 * plus a tag and a start/end time pair. createDivider builds the separator row as type 1.
 */
package app.ui

class ListItem(
        id: String,
        type: Int,
        title: String?,
        summary: String?) {
    @JvmField
    var itemId: String? = id

    @JvmField
    var title: String? = null
    @JvmField
    var summary: String? = null
    @JvmField
    var subtitle: String? = null
    @JvmField
    var tooltip: String? = null
    @JvmField
    var type: Int = 0
    @JvmField
    var selected: Boolean = false
    @JvmField
    var enabled: Boolean = false
    private var tag: String? = null
    /**
     * -1 is the default for both times when no time has been set.
     */
    private var startTime: Long = -1L;
    private var endTime: Long = -1L;

    init {
        this.type = type
        this.title = title
        this.summary = summary
    }

    /**
     * Uses type 0.
     */
    constructor(id: String, title: String?, summary: String?) : this(id, 0, title, summary)

    fun setTag(value: String?) {
        tag = value
    }

    fun getTag(): String? {
        return tag
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun setStartTime(value: Long) {
        startTime = value
    }

    fun getEndTime(): Long {
        return endTime
    }

    fun setEndTime(value: Long) {
        endTime = value
    }

    override fun toString(): String {
        return "item id=" + itemId
    }

    companion object {
        /**
         * Empty id, null title, summary "separator" and type 1 set after construction.
         */
        fun createDivider(): ListItem {
            val item = ListItem("", null, "separator")
            item.type = 1
            return item
        }
    }
}
