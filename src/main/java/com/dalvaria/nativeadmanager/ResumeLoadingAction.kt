/*
 * Singleton callback that only calls NativeFAManager.doResume().
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.doResume

internal object ResumeLoadingAction : () -> Unit {
    override fun invoke() { doResume() }
}
