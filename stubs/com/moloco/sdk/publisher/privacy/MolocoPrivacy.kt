// Stand-in for the Moloco SDK's privacy settings (the SDK can't be had here): the bid token carries them.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    @Volatile
    internal var settings = PrivacySettings(null, null, null)
        private set

    fun setPrivacy(privacySettings: PrivacySettings) {
        settings = privacySettings
    }

    class PrivacySettings(val isUserConsent: Boolean?, val isAgeRestrictedUser: Boolean?, val isDoNotSell: Boolean?)
}
