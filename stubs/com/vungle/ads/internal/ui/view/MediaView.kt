// Stand-in for the Vungle (Liftoff Monetize) SDK's native media view (the SDK can't be had here).
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.RelativeLayout

/** Where a native ad's main asset is drawn once the ad is registered with it. */
class MediaView(context: Context) : RelativeLayout(context)
