package com.dalvaria.nativeadmanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.widget.FrameLayout

/**
 * Khung cắt nội dung con bằng mẫu alpha.
 *
 * Cách vẽ: bọc con trong `saveLayer` rồi composite [mask] bằng `DST_IN`; pixel ngoài vùng đục của mẫu
 * bị biến thành trong suốt.
 *
 * @property mask bitmap alpha dùng làm mẫu, co giãn theo kích thước khung.
 */
internal class NativeMaskedFrameLayout(
    context: Context,
    private val mask: Bitmap
) : FrameLayout(context) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // nội suy bilinear để viền cong mịn dù bitmap mẫu nhỏ
        isFilterBitmap = true
    }
    /**
     * The whole mask is stretched to the view's size, and its aspect ratio is not kept.
     */
    private val srcRect = Rect(0, 0, mask.width, mask.height)
    private val dstRect = Rect()

    init {
        // ViewGroup mặc định bỏ qua vẽ; bật lại
        setWillNotDraw(false)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The offscreen layer limits DST_IN to the children's pixels, so content behind this view
        // is not cut.
        val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        // At zero size the mask is not drawn, but the layer is still restored.
        if (width > 0 && height > 0) {
            dstRect.set(0, 0, width, height)
            canvas.drawBitmap(mask, srcRect, dstRect, maskPaint)
        }
        canvas.restoreToCount(count)
    }
}
