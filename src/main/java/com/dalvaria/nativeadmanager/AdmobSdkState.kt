package com.dalvaria.nativeadmanager

/** Remembers that the host initialised the ads SDK (set by NativeAdBridge.markSdkReady, never reset). */
internal object AdmobSdkState {
    @Volatile private var ready = false

    fun markReady() { ready = true }

    fun isReady(): Boolean = ready
}
