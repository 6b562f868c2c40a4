/*
 * Pairs a display name with an id; toString returns the name.
 */
package app.ui

class OptionItem(private var name: String, @JvmField var id: String) {

    override fun toString(): String {
        return name
    }
}
