/*
 * Passes the CloudX privacy settings to the Mintegral SDK singleton: consent is always set, either
 * explicitly or left to the SDK, while do-not-track is touched only when a do-not-sell value was
 * given. Any exception from the SDK is logged and swallowed, so a privacy update never fails the
 * caller.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val context = params.context
        val settings = params.settings

        logger.d(
            "updatePrivacySettings(" +
                "manualHasUserConsent=${settings.manualHasUserConsent}, " +
                "manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )

        try {
            val manager = MBridgeSDKFactory.getMBridgeSDK()

            // Explicit consent maps to 1 (given) or 0 (denied); without it the SDK decides on its own.
            val hasUserConsent = settings.manualHasUserConsent
            if (hasUserConsent != null) {
                manager.setConsentStatus(context, if (hasUserConsent) 1 else 0)
            } else {
                manager.setConsentStatus(context)
            }

            // If isDoNotSell is true, we should set DoNotTrackStatus to true
            settings.manualIsDoNotSell?.let { isDoNotSell ->
                manager.setDoNotTrackStatus(context, isDoNotSell)
            }
            
        } catch (e: Exception) {
            logger.e("Failed to update Mintegral privacy settings", e)
        }
    }
}
