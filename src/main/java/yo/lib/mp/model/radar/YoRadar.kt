package yo.lib.mp.model.radar

import i18n.Localizer
import yo.lib.mp.model.location.LocationInfo

/** The precipitation radar map: it covers every location. */
object YoRadar {
    @JvmStatic
    fun isRadarAvailable(info: LocationInfo): Boolean = true

    @JvmStatic
    fun findRadarLabel(info: LocationInfo): String? = Localizer.translate("Radar")

    /** The drawable name of the menu icon. */
    @JvmStatic
    fun findRadarIconId(info: LocationInfo): String? = "radar"
}
