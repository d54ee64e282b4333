/*
 * Forwards the CloudX privacy settings to the Bigo Ads SDK: the manual consent flag sets both GDPR
 * and LGPD consent, and the do-not-sell flag sets CCPA consent inverted.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val context = params.context
        val settings = params.settings

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, isDoNotSell=${settings.isDoNotSell})")

        // A null setting is skipped, not sent, so the SDK keeps its earlier value; for example,
        // manualHasUserConsent=null with isDoNotSell=true sends only CCPA consent false.
        try {
            // GDPR and LGPD consent.
            settings.manualHasUserConsent?.let { hasConsent ->
                BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, hasConsent)
                BigoAdSdk.setUserConsent(context, ConsentOptions.LGPD, hasConsent)
            }

            // CCPA: consent is the inverse of doNotSell.
            settings.isDoNotSell?.let { doNotSell ->
                BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, !doNotSell)
            }
        } catch (e: Exception) {
            // The exception is logged and not rethrown, and any consent calls made before it stay
            // applied.
            logger.e("Failed to update Bigo Ads privacy settings", e)
        }
    }
}
