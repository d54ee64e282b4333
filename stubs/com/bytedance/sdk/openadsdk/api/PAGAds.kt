// Stand-in for the Pangle SDK (can't be had here): how a load is answered, what an ad reports, how a full-screen ad plays.
package com.bytedance.sdk.openadsdk.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

interface PAGLoadCallback<T> {
    fun onAdLoaded(ad: T?)
    fun onError(code: Int, message: String?)
}

interface PAGAdInteractionCallback {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

internal val main = Handler(Looper.getMainLooper())

/** Answers once on the main looper: the ad made from the slot and the ad string, or a code and message. */
internal fun <T> serve(slotId: String, request: PAGRequest, listener: PAGLoadCallback<T>, make: (String) -> T?) {
    val adString = request.adString.orEmpty()
    main.post {
        if (PAGSdk.config?.debug == true) Log.d("PAGSdk", "load $slotId, user data ${PAGSdk.userData}")
        when {
            !PAGSdk.isInitSuccess() -> listener.onError(-1, "SDK not initialized")
            slotId.isBlank() -> listener.onError(40002, "invalid slot id")
            adString.isBlank() -> listener.onError(40001, "ad string is empty")
            else -> make(adString)?.let { listener.onAdLoaded(it) } ?: listener.onError(20001, "no ad in the ad string")
        }
    }
}

/** A full-screen ad: shown once over the activity, on the main looper showed, then dismissed. */
open class PAGFullScreenAd internal constructor() {
    private var listener: PAGAdInteractionCallback? = null

    fun setAdInteractionListener(listener: PAGAdInteractionCallback?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        main.post {
            val l = listener ?: return@post
            l.onAdShowed()
            l.onAdDismissed()
        }
    }
}
