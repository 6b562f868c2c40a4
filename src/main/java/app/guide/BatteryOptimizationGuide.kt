package app.guide

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.host.HostContext
import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

/** Asks, once, to exempt the app from battery optimization; the button opens that setting. */
class BatteryOptimizationGuide(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Battery optimization"))
        getCard().setText(Localizer.translate("Turn off battery optimization for the app, so that the weather and alarms stay up to date"))
        getCard().setButtonText(Localizer.translate("Open Settings"))
    }

    override fun onAction() {
        (host.requireWin() as HostContext).requireContext().startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.markFeatureSeen(FEATURE_ID)
    }

    companion object {
        private const val FEATURE_ID = "batteryOptimization"

        fun isNeeded(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 23 || GeneralOptions.wasFeatureSeen(FEATURE_ID)) return false
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }
    }
}
