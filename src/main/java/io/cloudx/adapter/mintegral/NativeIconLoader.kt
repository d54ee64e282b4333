/*
 * Downloads a native ad icon over HTTP and decodes it into a bitmap no larger than 512 pixels on
 * either edge. load opens the connection, reads at most 5 MiB through readBounded, then hands the
 * bytes to decode, which reads the image bounds, picks a sample size from them and decodes again
 * at that size. Download failures surface as IOException, while unreadable or still-oversized
 * images yield null; both stages stop early if the thread is interrupted.
 */
package io.cloudx.adapter.mintegral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

internal object NativeIconLoader {
    const val MAX_ICON_EDGE = 512
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024

    @Throws(IOException::class)
    internal fun load(
        url: URL,
        timeoutMillis: Int,
    ): Bitmap? {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // use closes the stream even when readBounded throws, and the finally block then
            // releases the connection.
            val bytes = connection.inputStream.use(::readBounded)
            return decode(bytes)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Checked before every read so a cancelled load stops between chunks.
            if (Thread.currentThread().isInterrupted) {
                throw IOException("Icon load interrupted")
            }
            // Ask for one byte past the limit so an oversized download is detected.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DOWNLOAD_BYTES - output.size() + 1))
            if (read == -1) break
            // Example: with 5 MiB already buffered, the request above asks for 1 byte; if it
            // arrives, 1 > 0 and the download is rejected instead of being truncated.
            if (read > MAX_DOWNLOAD_BYTES - output.size()) {
                throw IOException("Icon download exceeds 5 MiB")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    internal fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight without allocating pixels; for bytes that
        // are not an image they stay non-positive, and sampleSize then returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            // inScaled = false keeps density scaling from resizing the bitmap after sampling.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // The decoded size is checked again, so a bitmap over the limit is recycled and never
        // returned.
        return if (bitmap.width <= MAX_ICON_EDGE && bitmap.height <= MAX_ICON_EDGE) {
            bitmap
        } else {
            bitmap.recycle()
            null
        }
    }

    /** Smallest power-of-two sample size that brings the longer edge down to [MAX_ICON_EDGE]. */
    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val max = max(width, height).toLong()
        var sampleSize = 1
        // Ceiling division of the longer edge: 2000x1500 tries 1 (2000), 2 (1000), then 4 (500,
        // within 512) and returns 4; the Long keeps max + sampleSize from overflowing.
        while ((max + sampleSize - 1) / sampleSize > MAX_ICON_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }
}
