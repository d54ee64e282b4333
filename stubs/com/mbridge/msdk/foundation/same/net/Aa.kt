// Stand-in for the Mintegral network SDK (can't be had here): where the SDK keeps the channel code a mediator sets.
package com.mbridge.msdk.foundation.same.net

object Aa {
    @Volatile internal var channel: String? = null

    @JvmStatic fun b(code: String) {
        channel = code
    }
}
