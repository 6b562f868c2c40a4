/*
 * ArrayAdapter over a fixed OptionItem array; each row shows the item's toString text.
 */
package app.ui

import android.content.Context
import android.widget.ArrayAdapter

class OptionAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: Array<OptionItem>) :
    ArrayAdapter<OptionItem>(context, resource, textViewResourceId, objects)
