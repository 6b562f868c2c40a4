/*
 * Presents newly added landscapes, either straight through a LandscapeSelectionGuide card or first
 * through a welcome dialog with a Try button; setShowDialog must be called before launch to get
 * the dialog. The dialog's data comes from a NewLandscapesViewModel fetched when the dialog shows,
 * from the fragment in fragment_container. Its list event enables the button or closes the dialog
 * when the list is empty, and its selection event records the chosen landscape. Trying, cancelling
 * or picking an item starts the card, and the card's finish finishes this guide. doFinish cancels
 * the dialog, unhooks the view model, cancels the card and reports whether the guide was
 * cancelled.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.analytics.Analytics
import crash.CrashReporter
import app.core.AppContainer
import core.AppConfig
import core.Logger
import task.StartTask
import app.check.Check
import guide.Guide
import guide.LandscapeSelectionGuide
import i18n.Localizer
import landscapes.LandscapeItem
import landscapes.LandscapeSelection
import rs.lib.mp.event.EventListener
import util.ListUtil
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.location.LocationManager

class NewLandscapesGuide(host: LandscapeOffers) : Guide(host) {
    /**
     * Set only in the dialog's show handler; the listeners and the dismiss handler require it to
     * be non-null.
     */
    private var viewModel: NewLandscapesViewModel? = null
    /**
     * False by default, so launch goes straight to the card unless setShowDialog(true) ran first.
     */
    private var showDialog: Boolean = false
    private var listLoaded: Boolean = false
    /**
     * Together with selectedLandscapeId, passed to the card so it can preselect a landscape.
     */
    private var selected: Boolean = false
    private var selectedLandscapeId: String? = null
    private var dialog: Dialog? = null
    /** The selection card, the running guide until the user answers it; this guide ends with it. */
    private var selectionGuide: LandscapeSelectionGuide? = null
    private val selectionListener: EventListener<LandscapeSelection> = object : EventListener<LandscapeSelection> {
        override fun onEvent(e: LandscapeSelection?) {
            checkNotNull(e)
            val vm = checkNotNull(viewModel)
            checkNotNull(dialog).dismiss()
            selectedLandscapeId = e.landscapeId
            val matcher = LandscapeIdMatcher(e.itemId)
            // The matcher finds the list item whose id equals e.itemId, so selected is true only
            // when that id is "newww". checkNotNull throws if the item is absent from the current
            // list.
            selected = checkNotNull(ListUtil.find(vm.listEvent.value, matcher)).id == "newww"
            launchSelectionGuide()
        }
    }

    private val listListener: EventListener<List<LandscapeItem>> = object : EventListener<List<LandscapeItem>> {
        override fun onEvent(list: List<LandscapeItem>?) {
            checkNotNull(list)
            // The warning is issued only while the list has not been flagged loaded through
            // setListLoaded.
            if (!listLoaded) {
                Check.warnIf(list.isEmpty(), "No new items found")
            }
            // An empty list leaves nothing to try, so the dialog closes.
            if (list.isEmpty()) {
                checkNotNull(dialog).dismiss()
                return
            }
            val button = checkNotNull(tryButton)
            button.visibility = View.VISIBLE
            button.isEnabled = true
        }
    }

    private var tryButton: Button? = null

    /**
     * Matches an item only by id; item must be non-null when matches runs.
     */
    private class LandscapeIdMatcher(private val landscapeId: String) : ListUtil.Matcher<LandscapeItem>() {
        override fun matches(): Boolean {
            return checkNotNull(item).id == landscapeId
        }
    }

    override fun launch() {
        Logger.debug("NewLandscapesGuide.launch(), this.instant=${instant}")
        Logger.debug("""
                log...
                ${info}
                """.trimIndent()
        )
        if (!showDialog) {
            launchSelectionGuide()
            return
        }
        openWelcomeDialog()
    }

    private fun launchSelectionGuide() {
        val fragment = ((host as LandscapeOffers).mainFragment)
        val landscapeUi = fragment.requireLandscapeUi()
        val locationManager = AppContainer.instance.model.locationManager
        // If another location is selected, switching to home is posted to the landscape thread.
        // The task does nothing if the guide has finished before it runs.
        if (locationManager.selectedId != "#home") {
            landscapeUi.thread.post(object : StartTask {
                override fun run() {
                    if (finished) return
                    landscapeUi.selectLocation("#home", true)
                }
            })
        }
        val i = LandscapeSelectionGuide(host as LandscapeOffers)
        i.setTitle(Localizer.translate("New landscapes added"))
        i.setSelectedLandscapeId(selectedLandscapeId)
        i.setSelected(selected)
        // A pick in the card marks all landscapes of the fixed home location as notified.
        i.onSelected().addListener(HomeNotifiedListener(locationManager))
        // This guide's lifetime follows the card: its finish finishes this guide.
        i.onFinished.add { finish() }
        selectionGuide = i
        i.instant = true
        i.start()
    }

    /**
     * Used by the Try button and by cancelling: takes the view model's suggested landscape and
     * marks it selected.
     */
    private fun selectLandscapeAndShow() {
        val vm = checkNotNull(viewModel)
        selectedLandscapeId = vm.selectedLandscapeId()
        selected = true
        launchSelectionGuide()
    }

    private fun openWelcomeDialog() {
        Logger.debug("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
        Analytics.logEvent("new_landscapes_open_intern_notif", null)
        val title = Localizer.translate("New landscapes added")
        val fragment = (host as LandscapeOffers).mainFragment
        val inflater = LayoutInflater.from(fragment.requireActivity())
        val view = inflater.inflate(R.layout.new_landscapes_dialog_layout, null)
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder
            .setView(view)
            .setTitle(title)
            .setCancelable(true)
        val dialog = builder.create()
        val button = view.findViewById<Button>(R.id.button)
        // Stays disabled until the view model's list is known, either in the show handler or in
        // listListener.
        button.isEnabled = false
        button.text = Localizer.translate("Try")
        button.setOnClickListener { view ->
            selectLandscapeAndShow()
            dialog.dismiss()
        }
        this.tryButton = button

        val fm = fragment.fragmentManager
        // Without a FragmentManager the view model cannot be reached. Debug builds throw; other
        // builds report the error and return without showing the dialog.
        if (fm == null) {
            val exception = IllegalStateException("FragmentManager null in NewLandscapesGuide")
            if (AppConfig.debug) throw exception
            CrashReporter.report(exception)
            return
        }
        // Removes the listeners and finishes the guide, unless the selection card took over. This is
        // skipped when the guide is cancelled, since doFinish cancels the dialog itself.
        dialog.setOnDismissListener { di: DialogInterface? ->
            Logger.i("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=${cancelled}")
            if (cancelled) return@setOnDismissListener

            val c = fm.findFragmentById(R.id.fragment_container)
            // Removes the fragment that hosted the view model; commitAllowingStateLoss lets this
            // run even after state has been saved.
            if (c != null) fm.beginTransaction().remove(c).commitAllowingStateLoss()

            val vm = checkNotNull(viewModel)
            vm.selectionEvent.removeListener(selectionListener)
            vm.listEvent.removeListener(listListener)
            this.dialog = null
            if (selectionGuide == null) finish()
        }
        dialog.setOnCancelListener { di: DialogInterface? ->
            if (cancelled) return@setOnCancelListener
            // Back or an outside tap counts as accepting the offer: the card opens with the
            // suggested landscape.
            selectLandscapeAndShow()
        }

        dialog.setOnShowListener { it: DialogInterface? ->
            Logger.debug("NewLandscapesGuide, dialog.onShow()")
            // If the fragment is already destroyed, the error is reported and no view model is
            // attached.
            if (fragment.isDestroyed) {
                CrashReporter.report(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
                return@setOnShowListener
            }
            val c = checkNotNull(fragment.requireFragmentManager().findFragmentById(R.id.fragment_container))
            val viewModel = ViewModelProvider(c).get(NewLandscapesViewModel::class.java)

            viewModel.selectionEvent.addListener(selectionListener)
            viewModel.listEvent.addListener(listListener)

            // If the list is already loaded when the dialog appears, the button is enabled at
            // once; an empty list closes the dialog, except in test runs.
            val list = viewModel.listEvent.value
            if (list != null) {
                val button = checkNotNull(tryButton)
                button.isEnabled = true
                if (list.isEmpty()) {
                    if (!AppConfig.isTesting) dialog.dismiss()
                }
            }
            this.viewModel = viewModel
        }

        this.dialog = dialog
        dialog.show()
    }


    override fun doFinish() {
        super.doFinish()
        Logger.debug("NewLandscapesGuide.doFinish(), myDialog=${dialog}")
        val dialog = dialog
        if (dialog != null) {
            // Clearing the show listener keeps a show that has not yet run from attaching
            // listeners after the guide has finished.
            dialog.setOnShowListener(null)
            dialog.cancel()
            // The dismiss handler skips this for a cancelled guide.
            viewModel?.selectionEvent?.removeListener(selectionListener)
            viewModel?.listEvent?.removeListener(listListener)
        }
        // Also cancels the card if one was started.
        selectionGuide?.cancel()
        // Tells the view model whether the guide ended by cancellation.
        viewModel?.onGuideFinished(cancelled)
    }

    override fun doStart() {
        super.doStart()
        Logger.debug("NewLandscapesGuide.doStart()")
    }

    fun isListLoaded(): Boolean {
        return listLoaded
    }

    fun setListLoaded(w: Boolean) {
        listLoaded = w
    }

    fun setShowDialog(v: Boolean) {
        showDialog = v
    }


    /**
     * Ignores the event value and marks every landscape of the fixed home location as notified.
     */
    private class HomeNotifiedListener internal constructor(var locationManager: LocationManager) :
        EventListener<Any> {
        override fun onEvent(e: Any?) {
            LocationLandscapeUtil.markAllLandscapesNotified(locationManager.fixedHomeId)
        }
    }
}
