// Stand-in for the Mintegral network SDK (can't be had here): the native ad's AdChoices mark.
package com.mbridge.msdk.widget

import android.content.Context
import android.widget.TextView
import com.mbridge.msdk.out.Campaign

class MBAdChoice(context: Context) : TextView(context) {
    fun setCampaign(campaign: Campaign) {
        text = "AdChoices"
        textSize = 9f
    }
}
