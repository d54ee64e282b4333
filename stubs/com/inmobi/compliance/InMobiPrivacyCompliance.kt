// Stand-in for the InMobi SDK (can't be had here): the user's do-not-sell choice.
package com.inmobi.compliance

object InMobiPrivacyCompliance {
    @Volatile internal var choice: Boolean? = null

    fun setDoNotSell(doNotSell: Boolean) {
        choice = doNotSell
    }
}
