@file:JvmName("BigoAdViewAdapterKt")

package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdViewSize

import sg.bigo.ads.api.AdSize

/**
 * Only exact standard or MREC dimensions map to a Bigo size. Anything else returns null.
 */
fun CloudXAdViewSize.toBigoAdSize(): AdSize? = when {
    w == CloudXAdViewSize.standard.w && h == CloudXAdViewSize.standard.h -> AdSize.BANNER
    w == CloudXAdViewSize.MREC.w && h == CloudXAdViewSize.MREC.h -> AdSize.MEDIUM_RECTANGLE
    else -> null
}
