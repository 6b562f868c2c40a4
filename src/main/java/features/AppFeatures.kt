package features

import core.AppContext

/**
 * What this build and device offer. This is the full phone app: no report-issue mode and no
 * weather reports.
 */
object AppFeatures {
    val isGeoLocationSupported = true

    fun isFullUi(): Boolean = true

    fun canReportWeather(): Boolean = false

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
