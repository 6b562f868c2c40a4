/*
 * Builds the onboarding screen that explains the location permission request. createView inflates
 * the layout, fills every text through Localizer and wires the button to the host MainActivity's
 * location onboarding controller. The image's visibility is set when the view is created and again
 * on each configuration change. canPop returns false, so the fragment does not pop itself.
 */
package location.onboarding

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.BaseFragment
import features.AppFeatures
import i18n.Localizer
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Launches system permissions request callback.
 */
class ExplanationFragment : BaseFragment() {

    init {
        logTag = "ExplanationFragment"
    }

    /**
     * The image is hidden only in landscape while compact layout is on; portrait, or compact
     * layout off, keeps it visible.
     */
    private fun updateImageVisibility(view: View) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = view.findViewById<ImageView>(R.id.image)
        imageView.visibility = when {
            isPortrait || !AppFeatures.isCompactLayout() -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws if the fragment has no view yet, so this relies on the view having
        // been created.
        val view = requireView()
        updateImageVisibility(view)
    }

    @SuppressLint("SetTextI18n")
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)

        view.findViewById<Button>(R.id.button).run {
            text = Localizer.translate("Next")
            // The cast throws if the host is not a MainActivity, and checkNotNull throws if that
            // activity has no onboarding controller.
            val activity = activity as MainActivity
            val onboardingController = checkNotNull(activity.locationOnboardingController)
            setOnClickListener { onboardingController.onExplanationNext() }
        }

        val topText = view.findViewById<TextView>(R.id.top_text)
        topText.text = Localizer.translate("Allow YoWindow to access your location")

        val bottomText = view.findViewById<TextView>(R.id.bottom_text)
        bottomText.text = Localizer.translate("Get accurate weather forecast right for your location.")

        val background = view.findViewById<TextView>(R.id.background_info)
        // The background-access notice is hidden on API 30 and above and shown on older versions.
        val my = Build.VERSION.SDK_INT >= 30
        background.visibility = if (my) View.GONE else View.VISIBLE
        var text = Localizer.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // Free licenses get an extra sentence about ads appended after a space.
        if (YoModel.licenseManager.isFree()) {
            text += " " + Localizer.translate("This data is also used to support ads.")
        }
        background.text = text

        updateImageVisibility(view)

        return view
    }

    override fun canPop(): Boolean = false
}
