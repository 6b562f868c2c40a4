package app.boot

import android.content.Context
import android.os.Build
import core.AppContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/** Makes the model ready. The first call of a start loads options and locations and counts the session. */
object Bootstrap {
    private var application: Context? = null

    @JvmStatic
    fun check() {
        val context = AppContext.get()
        if (application === context) return
        application = context
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        GeneralOptions.initInstallVersionCode(if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong())
        GeneralSettings.countSession()
        YoModel.locationManager.load()
    }
}
