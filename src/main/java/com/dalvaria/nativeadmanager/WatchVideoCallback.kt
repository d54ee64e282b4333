/*
 * Logs each video lifecycle callback from the ads SDK's VideoController under the NativeFAManager
 * tag, only while WLog.enabled is set. It reads and changes no other state.
 */
package com.dalvaria.nativeadmanager

import android.util.Log
import com.google.android.gms.ads.VideoController

private class WatchVideoCallback : VideoController.VideoLifecycleCallbacks() {
    override fun onVideoStart() { if (WLog.enabled) Log.d("NativeFAManager", "video: onVideoStart") }
    override fun onVideoPlay() { if (WLog.enabled) Log.d("NativeFAManager", "video: onVideoPlay") }
    override fun onVideoPause() { if (WLog.enabled) Log.d("NativeFAManager", "video: onVideoPause") }
    override fun onVideoEnd() { if (WLog.enabled) Log.d("NativeFAManager", "video: onVideoEnd") }
    /**
     * The muted flag is printed as true or false.
     */
    override fun onVideoMute(muted: Boolean) { if (WLog.enabled) Log.d("NativeFAManager", "video: onVideoMute $muted") }
}
