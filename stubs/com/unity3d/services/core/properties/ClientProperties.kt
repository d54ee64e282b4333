// Stand-in for the Unity Ads network SDK (can't be had here): the app's context the SDK draws its ads with.
package com.unity3d.services.core.properties

import android.app.Application
import android.content.Context

object ClientProperties {
    @Volatile private var context: Context? = null
    @Volatile private var application: Application? = null

    @JvmStatic fun getApplicationContext(): Context? = context

    @JvmStatic fun setApplicationContext(context: Context) {
        this.context = context
    }

    @JvmStatic fun getApplication(): Application? = application

    @JvmStatic fun setApplication(application: Application) {
        this.application = application
    }
}
