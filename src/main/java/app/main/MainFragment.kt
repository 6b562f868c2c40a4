/*
 * Runs the main screen: on view creation it builds the landscape window, hands it to the GL view
 * as renderer and touch target, and wraps it in a HostContext that the guide and back-stack
 * controllers share. Location changes reach onLocationChange, which records non-home locations on
 * the back stack and shows the selected landscape. Every view-scoped field is set in createView
 * and cleared in onReleaseView, so the require accessors throw outside that span. Activity results
 * go to resultController, and the overflow menu offers the landscape chooser through the guide
 * controller.
 */
package app.main

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import app.guide.LandscapeOffers
import app.host.HostContext
import app.ui.ListItem
import app.ui.MenuViewModel
import app.ui.BaseFragment
import app.ui.ResultController
import core.Clock
import core.ThreadController
import guide.GuideController
import app.window.EditorWindow
import permission.PermissionController
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import ads.GdprControllerImpl

/**
 * The main screen. Its window (requireWin), landscape window (requireLandscapeWindow, drawn by the
 * GL view) and landscape UI (requireLandscapeUi) exist while its view does; permission requests go
 * through the activity's controller.
 */
class MainFragment : BaseFragment(), ActivityHost, ActivityHost.MainController {
    private var guideController: LandscapeOffers? = null
    private var backStackController: BackStackController? = null
    /**
     * Kept as a field so that onReleaseView can remove the same listener instance it added in
     * createView.
     */
    private val onLocationChange: (LocationManager) -> Unit = {
        // Home is the stack's root, so it is never pushed.
        val id = it.selectedId
        if (id != null && id != LocationManager.HOME) backStackController?.selectLocation(id, false)
        showSelectedLandscape()
    }
    private var win: HostContext? = null
    private var landscapeWindow: EditorWindow? = null
    private var glView: GLSurfaceView? = null
    private var landscapeUi: LandscapeUi? = null

    /** Results of the activities this screen starts, e.g. the storage picker. */
    val resultController = ResultController()

    var isDestroyed = false
        private set

    /**
     * Throws unless the fragment is attached to a MainActivity.
     */
    val permissionController: PermissionController
        get() = (requireActivity() as MainActivity).permissionController

    init {
        logTag = "MainFragment"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        val landscapeWindow = EditorWindow(requireContext())
        this.landscapeWindow = landscapeWindow
        // The landscape window starts in REGULAR mode, so this opens the selected location's
        // landscape, if one resolves, before the GL view draws it.
        showSelectedLandscape()
        val glView = view.findViewById<GLSurfaceView>(R.id.gl_view)
        this.glView = glView
        glView.setEGLContextClientVersion(2)
        glView.setRenderer(landscapeWindow.SurfaceRenderer())
        // Only ACTION_UP counts as a tap at the lift point; the listener returns true, so the GL
        // view consumes every touch event, down and move included.
        glView.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_UP) landscapeWindow.tap(e.x, e.y)
            true
        }
        val win = HostContext(this, landscapeWindow)
        this.win = win
        landscapeUi = LandscapeUi()
        guideController = LandscapeOffers(win)
        // The ad service's consent controller: this build has the stand-in.
        if (YoModel.ad.gdprController == null) YoModel.ad.gdprController = GdprControllerImpl()
        backStackController = BackStackController(win)
        // Subscribed last, after backStackController exists, because the listener forwards
        // selections to it.
        YoModel.locationManager.onChange.add(onLocationChange)
        view.findViewById<View>(R.id.overflow_button).setOnClickListener { showOverflowMenu(it) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated fragment has saved state, so launch analytics, notification handling and the
        // location extra run only on a fresh start.
        if (savedInstanceState != null) return
        val intent = requireActivity().intent
        val launchAnalytics = LaunchAnalytics(this)
        launchAnalytics.trackReferrer(intent)
        launchAnalytics.trackSettings()
        if (intent.hasExtra(NotificationExtras.ID)) NotificationActionHandler(this).handleIntent(intent)
        // A location intent opens its location, pushed on the back stack like any selection, so Back returns home.
        intent.getStringExtra("locationId")?.let { requireLandscapeUi().selectLocation(it, true) }
    }

    override fun onStart() {
        super.onStart()
        guideController?.onStart()
    }

    override fun onResume() {
        super.onResume()
        // GLSurfaceView must be resumed and paused with its host so that its render thread stops
        // while the screen is hidden.
        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    /**
     * Back goes to the landscape window while it edits, then to the previous location while there
     * is one; the press is then swallowed.
     */
    override fun requiresHostReady(): Boolean =
        landscapeWindow?.onBackPressed() == true || backStackController?.canGoBack() ?: false

    /** The landscape window shows the selected location's landscape, unless it is editing one. */
    private fun showSelectedLandscape() {
        val window = landscapeWindow ?: return
        val id = YoModel.landscapeManager.resolveSelectedLandscapeId() ?: return
        // While the window edits a landscape, a location change leaves the edited landscape on
        // screen.
        if (window.mode == EditorWindow.Mode.REGULAR) window.selectLandscape(id, false)
    }

    override fun getMainController(): ActivityHost.MainController = this

    override fun getGuideController(): GuideController = checkNotNull(guideController)

    private fun showOverflowMenu(anchor: View) {
        // The view model is scoped to this fragment, so repeated menu openings reuse one instance
        // and rebuild its items.
        val viewModel = ViewModelProvider(this).get(MenuViewModel::class.java)
        val locationManager = YoModel.locationManager
        // With no selected location the menu describes home; e.g. a null selectedId resolves
        // LocationManager.HOME.
        viewModel.locationInfo = LocationInfoCollection.get(locationManager.resolveId(locationManager.selectedId ?: LocationManager.HOME))
        viewModel.rebuildItems()
        val popup = ListPopupWindow(requireContext())
        popup.anchorView = anchor
        // 280 dp in pixels; at density 2.625 this is 735 px.
        popup.width = (280 * resources.displayMetrics.density).toInt()
        popup.setAdapter(OverflowMenuAdapter(requireActivity(), viewModel.headerItems + viewModel.items))
        // Item ids other than the two below do nothing and leave the popup open.
        popup.setOnItemClickListener { list, _, position, _ ->
            when ((list.getItemAtPosition(position) as ListItem).itemId) {
                // Surprises lists its submenu in the same popup.
                "surprises" -> {
                    popup.setAdapter(OverflowMenuAdapter(requireActivity(), viewModel.surprisesMenu.items))
                    popup.show()
                }
                "landscape" -> {
                    popup.dismiss()
                    guideController?.showChooser()
                }
            }
        }
        popup.show()
    }

    override fun onReleaseView() {
        // Removed first so that a location change arriving during release no longer reaches the
        // controllers about to be dropped.
        YoModel.locationManager.onChange.remove(onLocationChange)
        backStackController?.release()
        backStackController = null
        guideController = null
        win = null
        landscapeWindow = null
        glView = null
        landscapeUi = null
    }

    override fun onDestroy() {
        // Set before super.onDestroy, so code running during destruction already sees the flag.
        isDestroyed = true
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // ResultController ignores other request codes and hands its own result to the pending
        // listeners once.
        resultController.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Throws IllegalStateException before createView or after onReleaseView.
     */
    fun requireWin(): HostContext = checkNotNull(win) { "MainFragment has no window" }

    fun requireLandscapeWindow(): EditorWindow = checkNotNull(landscapeWindow) { "MainFragment has no landscape window" }

    fun requireLandscapeUi(): LandscapeUi = checkNotNull(landscapeUi) { "MainFragment has no landscape UI" }

    fun findHostView(): View? = view

    /**
     * The landscape's controls: its thread and the location it shows.
     */
    class LandscapeUi {
        val thread: ThreadController = Clock.mainThread

        fun selectLocation(id: String, persist: Boolean) {
            val locationManager = YoModel.locationManager
            // With persist the selection is kept; apply then commits it on the location manager.
            locationManager.selectLocation(id, persist)
            locationManager.apply()
        }
    }
}
