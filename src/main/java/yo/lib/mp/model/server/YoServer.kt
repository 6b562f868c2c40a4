package yo.lib.mp.model.server

import android.content.Context
import core.AppContext
import java.util.UUID
import yo.lib.mp.model.YoModel

/** The app's servers and how this client names itself to them. */
object YoServer {
    const val ML_URL_SCHEME = "https://"

    /** The ML server's base URL as the tasks build it. */
    val mlBaseUrl: String
        get() = ML_URL_SCHEME + "ml." + YoModel.getRootDomain()

    /** Setting "ml_server_url": where the ML server really is, e.g. a stand-in on this machine; null = at mlBaseUrl. */
    val mlServerUrl: String?
        get() = YoModel.remoteConfig.getString("ml_server_url")?.ifEmpty { null }

    /** Where the location of the device's IP address is looked up. */
    val ipLocationUrl: String
        get() = "https://" + YoModel.getRootDomain() + "/ip_location"

    /** A random id made on first use and kept across starts. */
    val clientId: String
        get() {
            val prefs = AppContext.get().getSharedPreferences("server", Context.MODE_PRIVATE)
            return prefs.getString("client_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_id", it).apply() }
        }
}
