package io.cloudx.adapter.vungle

import com.vungle.ads.VunglePrivacySettings

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Privacy handler for the Vungle adapter.
 */
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        // A null setting makes no Vungle call at all. For example, manualIsDoNotSell=true leads to
        // setCCPAStatus(false), and null leaves CCPA untouched.
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // Each setting is applied only when it has been given.
        settings.manualHasUserConsent?.let { gdprConsent ->
            VunglePrivacySettings.setGDPRStatus(gdprConsent, "")
        }

        // IsDoNotSell value is the exact opposite of CCPA status.
        settings.manualIsDoNotSell?.let { manualIsDoNotSell ->
            VunglePrivacySettings.setCCPAStatus(!manualIsDoNotSell)
        }
    }
}
