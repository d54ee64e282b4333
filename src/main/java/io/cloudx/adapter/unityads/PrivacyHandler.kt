/*
 * Forwards CloudX consent and do-not-sell settings to the global Unity Ads privacy setters. Any
 * exception is logged and swallowed, so a privacy update never fails the caller.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.UnityAds

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val log = params.logger
        val settings = params.settings

        log.d("updatePrivacySettings(hasUserConsent=${settings.hasUserConsent}, isDoNotSell=${settings.isDoNotSell})")

        // Only settings that are present are forwarded to Unity Ads.
        try {
            settings.hasUserConsent?.let { UnityAds.setUserConsent(it) }
            // The value passes through unchanged: isDoNotSell=true calls setUserOptOut(true). If
            // the consent call above throws, this line is skipped.
            settings.isDoNotSell?.let { UnityAds.setUserOptOut(it) }
        } catch (e: Exception) {
            log.e("Failed to update Unity Ads privacy settings", e)
        }
    }
}
