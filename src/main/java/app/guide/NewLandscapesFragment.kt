package app.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** The list of the welcome dialog of NewLandscapesGuide; a tap picks a landscape. */
class NewLandscapesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = ViewModelProvider(this).get(NewLandscapesViewModel::class.java)
        val items = viewModel.listEvent.value ?: emptyList()
        val view = ListView(inflater.context)
        view.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, items.map { it.title })
        view.setOnItemClickListener { _, _, position, _ -> viewModel.select(items[position]) }
        return view
    }
}
