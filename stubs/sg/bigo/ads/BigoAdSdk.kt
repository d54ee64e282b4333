// Stand-in for the Bigo Ads SDK (can't be had here): init, consent and the bidder token.
package sg.bigo.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import sg.bigo.ads.api.AdConfig

enum class ConsentOptions { GDPR, LGPD, CCPA }

object BigoAdSdk {
    fun interface InitListener {
        fun onInitialized()
    }

    /** The config of the last initialize with an app id; null until then. */
    @Volatile internal var config: AdConfig? = null
    @Volatile internal var context: Context? = null
    private val consents = ConcurrentHashMap<ConsentOptions, Boolean>()

    /** Takes the config when it names an app, then answers on the main looper. */
    fun initialize(context: Context, config: AdConfig, listener: InitListener) {
        this.context = context
        if (!config.appId.isNullOrBlank()) this.config = config
        Handler(Looper.getMainLooper()).post { listener.onInitialized() }
    }

    fun isInitialized(): Boolean = config != null

    /** What a bid request carries for the exchange: the app and the consent given. */
    fun getBidderToken(): String? = config?.let { config ->
        (listOf("app=${config.appId}") + consents.entries.sortedBy { it.key }.map { "${it.key}=${it.value}" })
            .joinToString(";")
    }

    fun setUserConsent(context: Context, option: ConsentOptions, consent: Boolean) {
        consents[option] = consent
    }
}
