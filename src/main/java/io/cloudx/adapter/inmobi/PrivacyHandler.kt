/*
 * Passes the publisher's manual consent and do-not-sell choices to InMobi, each only when it is
 * non-null, so a null flag triggers no call. Nothing is stored here, and each update call forwards
 * only the flags present in that call's settings.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import org.json.JSONObject

/**
 * Privacy handler (CloudXAdapterPrivacyHandler). Forwards the manual consent flag as
 * `gdpr_consent_available` (Boolean wrapped in a JSONObject) and the do-not-sell flag via
 * `InMobiPrivacyCompliance.setDoNotSell(boolean)`.
 */
object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings
        // Logs both flags, nulls included, before anything is forwarded.
        logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, " +
                "manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )

        settings.manualHasUserConsent?.let { consent ->
            InMobiSdk.setPartnerGDPRConsent(
                JSONObject().put("gdpr_consent_available", consent),
            )
        }

        settings.manualIsDoNotSell?.let { doNotSell ->
            InMobiPrivacyCompliance.setDoNotSell(doNotSell)
        }
    }
}
