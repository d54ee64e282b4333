package io.cloudx.adapter.digitalturbine

import android.content.Context

import com.fyber.inneractive.sdk.external.InneractiveAdManager

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Pushes CloudX privacy signals into Digital Turbine's [InneractiveAdManager] static state.
 *
 * The apply path only calls setters, so this [CloudXAdapterPrivacyHandler] is a singleton holding no instance state.
 */
@Suppress("InternalInneractiveUse")
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    // IAB TCF TCString stored in app-private SharedPreferences by the CMP; key is fixed, prefs-file name varies by app package.
    private const val IAB_TCF_TC_STRING_KEY = "IABTCF_TCString"

    /**
     * Mode 0 is MODE_PRIVATE. "<package>_preferences" is the default SharedPreferences file, where
     * a CMP writes IAB TCF keys.
     */
    private fun iabPrefs(context: Context) = context.getSharedPreferences("${context.packageName}_preferences", 0)

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings
        logger.d("updatePrivacySettings(hasUserConsent=${settings.hasUserConsent}, isDoNotSell=${settings.isDoNotSell})")
        try {
            val consent = settings.hasUserConsent
            // A null consent clears earlier GDPR data rather than leaving a stale value from a
            // previous call.
            if (consent != null) {
                InneractiveAdManager.setGdprConsent(consent)
            } else {
                InneractiveAdManager.clearGdprConsentData()
            }

            val tcString = iabPrefs(params.context).getString(IAB_TCF_TC_STRING_KEY, null)
            // A missing or empty TC string is not pushed.
            if (!tcString.isNullOrEmpty()) {
                InneractiveAdManager.setGdprConsentString(tcString)
            }

            // IAB US Privacy format: version 1, notice given, opted out Y/N, LSPA unknown. "1---"
            // marks CCPA as not applicable when the do-not-sell status is unknown.
            val usPrivacy = when (settings.isDoNotSell) {
                true -> "1YY-"
                false -> "1YN-"
                null -> "1---"
            }
            InneractiveAdManager.setUSPrivacyString(usPrivacy)
        } catch (e: Exception) {
            logger.e("Failed to update Digital Turbine privacy settings", e)
        }
    }
}
