// Stand-in for the InMobi SDK (can't be had here): a native ad's image and the views it tracks.
package com.inmobi.media.ads.nativeAd

import android.view.View
import android.view.ViewGroup

class InMobiNativeImage(val url: String?)

class InMobiNativeViewData private constructor(internal val views: List<View>) {
    class Builder(parent: ViewGroup) {
        private val views = LinkedHashSet<View>()

        fun setTitleView(view: View) = apply { views += view }
        fun setDescriptionView(view: View) = apply { views += view }
        fun setIconView(view: View) = apply { views += view }
        fun setCTAView(view: View) = apply { views += view }
        fun setRatingView(view: View) = apply { views += view }
        fun setAdvertiserView(view: View) = apply { views += view }
        fun setExtraViews(extraViews: List<View>) = apply { views += extraViews }
        fun build() = InMobiNativeViewData(views.toList())
    }
}
