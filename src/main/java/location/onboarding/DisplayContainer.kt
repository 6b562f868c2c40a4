package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.BaseFragment
import i18n.Localizer
import yo.app.R

/**
 * The onboarding screen shown while the location is being detected.
 */
class DisplayContainer : BaseFragment() {
    init {
        logTag = "LocationPermissionFragment"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_detecting_fragment, container, false)
        view.findViewById<TextView>(R.id.text).text = Localizer.translate("Detecting your location...")
        return view
    }

    /**
     * Like the explanation screen, it belongs to an onboarding run that a new activity starts over.
     */
    override fun canPop(): Boolean = false
}
