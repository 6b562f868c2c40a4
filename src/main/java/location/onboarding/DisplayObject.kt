/*
 * An onboarding fragment that asks whether the location found from the IP address is right and
 * passes the Yes or No answer to the activity's location onboarding controller. Its text comes
 * from that controller's ipLocationInfo, so both must exist by the time the view is created.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.ui.BaseFragment
import i18n.Localizer
import yo.activity.MainActivity
import yo.app.R

/**
 * The onboarding screen that offers the IP-detected location for confirmation.
 */
class DisplayObject : BaseFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_confirmation_fragment, container, false)
        // Fails when the host is not a MainActivity, when it has no onboarding controller, or when
        // the controller has no IP location yet.
        val controller = checkNotNull((activity as MainActivity).locationOnboardingController)
        val info = checkNotNull(controller.ipLocationInfo)
        view.findViewById<TextView>(R.id.text).text = Localizer.format("Is your location {0}?", info.name)
        view.findViewById<Button>(R.id.yes_button).run {
            text = Localizer.translate("Yes")
            setOnClickListener { controller.onConfirmationAccepted() }
        }
        view.findViewById<Button>(R.id.no_button).run {
            text = Localizer.translate("No")
            setOnClickListener { controller.onConfirmationDeclined() }
        }
        return view
    }

    override fun canPop(): Boolean = false
}
