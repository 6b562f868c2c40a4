package features

import core.AppContext

/**
 * What this build and device offer. This is the full phone app, with weather reports and no
 * report-issue mode.
 */
object AppFeatures {
    val isGeoLocationSupported = true

    fun isFullUi(): Boolean = true

    fun canReportWeather(): Boolean = true

    fun isReportIssueMode(): Boolean = false

    fun isInferenceDoneEnabled(): Boolean = true

    /**
     * Under 600 dp on the short side.
     */
    fun isCompactLayout(): Boolean = AppContext.get().resources.configuration.smallestScreenWidthDp < 600

    /**
     * Pixels per dp.
     */
    fun scale(): Float = AppContext.get().resources.displayMetrics.density
}
