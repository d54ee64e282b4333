/*
 * Passes the host SDK's manual consent and do-not-sell flags to Moloco's privacy API, logging both
 * values before applying them.
 */
package io.cloudx.adapter.moloco

import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

public object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    public override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        params.logger.d(
            "updatePrivacySettings(" +
                    "manualHasUserConsent=${params.settings.manualHasUserConsent}, " +
                    "manualIsDoNotSell=${params.settings.manualIsDoNotSell})"
        )
        // The second PrivacySettings argument is always null; only consent and do-not-sell come
        // from params.settings.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                params.settings.manualHasUserConsent,
                null,
                params.settings.manualIsDoNotSell
            )
        )
    }
}
