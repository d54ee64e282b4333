// Stand-in for the host ad SDK's logger (can't be had here): writes to the Android log under a tag.
package io.cloudx.sdk

import android.util.Log

class CloudXLogger(private val tag: String) {
    fun d(message: String) { Log.d(tag, message) }
    fun i(message: String) { Log.i(tag, message) }
    fun w(message: String, throwable: Throwable? = null) { Log.w(tag, message, throwable) }
    fun e(message: String, throwable: Throwable? = null) { Log.e(tag, message, throwable) }
}
