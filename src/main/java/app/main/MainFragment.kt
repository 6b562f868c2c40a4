package app.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import app.guide.LandscapeOffers
import app.host.HostContext
import app.ui.MenuViewModel
import app.ui.BaseFragment
import app.ui.ResultController
import core.Clock
import core.ThreadController
import nd.GuideController
import permission.PermissionController
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import z4.GdprControllerImpl

/**
 * The main screen. Its window (requireWin) and landscape UI (requireLandscapeUi) exist while its
 * view does; permission requests go through the activity's controller.
 */
class MainFragment : BaseFragment(), ActivityHost, ActivityHost.MainController {
    private var guideController: LandscapeOffers? = null
    private var backStackController: BackStackController? = null
    private val onLocationChange: (LocationManager) -> Unit = {
        // Home is the stack's root, so it is never pushed.
        val id = it.selectedId
        if (id != null && id != LocationManager.HOME) backStackController?.selectLocation(id, false)
    }
    private var win: HostContext? = null
    private var landscapeUi: LandscapeUi? = null

    /** Results of the activities this screen starts, e.g. the storage picker. */
    val resultController = ResultController()

    var isDestroyed = false
        private set

    val permissionController: PermissionController
        get() = (requireActivity() as MainActivity).permissionController

    init {
        logTag = "MainFragment"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        val win = HostContext(this)
        this.win = win
        landscapeUi = LandscapeUi()
        guideController = LandscapeOffers(win)
        // The ad service's consent controller: this build has the stand-in.
        if (YoModel.ad.gdprController == null) YoModel.ad.gdprController = GdprControllerImpl()
        backStackController = BackStackController(win)
        YoModel.locationManager.onChange.add(onLocationChange)
        view.findViewById<View>(R.id.overflow_button).setOnClickListener { showOverflowMenu(it) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val intent = requireActivity().intent
        val launchAnalytics = LaunchAnalytics(this)
        launchAnalytics.trackReferrer(intent)
        launchAnalytics.trackSettings()
        if (intent.hasExtra(NotificationExtras.ID)) NotificationActionHandler(this).handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        guideController?.onStart()
    }

    /** Back goes to the previous location while there is one; the press is then swallowed. */
    override fun requiresHostReady(): Boolean = backStackController?.canGoBack() ?: false

    override fun getMainController(): ActivityHost.MainController = this

    override fun getGuideController(): GuideController = checkNotNull(guideController)

    private fun showOverflowMenu(anchor: View) {
        val viewModel = ViewModelProvider(this).get(MenuViewModel::class.java)
        val locationManager = YoModel.locationManager
        viewModel.locationInfo = LocationInfoCollection.get(locationManager.resolveId(locationManager.selectedId ?: LocationManager.HOME))
        viewModel.rebuildItems()
        val popup = ListPopupWindow(requireContext())
        popup.anchorView = anchor
        popup.width = (280 * resources.displayMetrics.density).toInt()
        popup.setAdapter(OverflowMenuAdapter(requireActivity(), viewModel.items))
        popup.setOnItemClickListener { _, _, position, _ ->
            when (viewModel.items[position].itemId) {
                "landscape" -> {
                    popup.dismiss()
                    guideController?.showChooser()
                }
            }
        }
        popup.show()
    }

    override fun onReleaseView() {
        YoModel.locationManager.onChange.remove(onLocationChange)
        backStackController?.release()
        backStackController = null
        guideController = null
        win = null
        landscapeUi = null
    }

    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultController.onActivityResult(requestCode, resultCode, data)
    }

    fun requireWin(): HostContext = checkNotNull(win) { "MainFragment has no window" }

    fun requireLandscapeUi(): LandscapeUi = checkNotNull(landscapeUi) { "MainFragment has no landscape UI" }

    fun findHostView(): View? = view

    /**
     * The landscape's controls: its thread and the location it shows.
     */
    class LandscapeUi {
        val thread: ThreadController = Clock.mainThread

        fun selectLocation(id: String, persist: Boolean) {
            val locationManager = YoModel.locationManager
            locationManager.selectLocation(id, persist)
            locationManager.apply()
        }
    }
}
