/*
 * Turns a Boolean into the text true or false.
 */
package util

object BoolFormatter {
    fun format(value: Boolean): String = if (value) "true" else "false"
}
