/*
 * Downloads an icon over HTTP and decodes it into a Bitmap at most 512 pixels on each edge. load
 * applies one timeout to both connect and read, and reads the body through readBounded, which caps
 * it at 5 MiB. It then passes the bytes to decode, which reads the bounds first, takes a
 * power-of-two factor from sampleSize and decodes the pixels once.
 */
package io.cloudx.adapter.inmobi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Shared native icon fetch + downsampling. */
object NativeIconLoader {
    const val MAX_ICON_EDGE = 512
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024

    @Throws(IOException::class)
    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            val bytes = conn.inputStream.use { input ->
                readBounded(input)
            }
            return decode(bytes)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun readBounded(input: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        // When the thread is interrupted the loop ends with an exception, so an interrupted load
        // never returns partial bytes.
        while (!Thread.currentThread().isInterrupted) {
            // Ask for one byte past the limit so an oversized body is detected.
            val maxRead = minOf(chunk.size, MAX_DOWNLOAD_BYTES - buffer.size() + 1)
            val read = input.read(chunk, 0, maxRead)
            if (read == -1) return buffer.toByteArray()
            // A read can overshoot the remaining room by at most one byte. For example, with 100
            // bytes left, maxRead is 101, and reading 101 throws instead of writing.
            if (read > MAX_DOWNLOAD_BYTES - buffer.size()) throw IOException("Icon download exceeds 5 MiB")
            buffer.write(chunk, 0, read)
        }
        throw IOException("Icon load interrupted")
    }

    internal fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        return if (bmp.width > MAX_ICON_EDGE || bmp.height > MAX_ICON_EDGE) {
            bmp.recycle()
            null
        } else {
            bmp
        }
    }

    internal fun sampleSize(width: Int, height: Int): Int? {
        if (width <= 0 || height <= 0) return null
        val maxEdge = maxOf(width, height).toLong()
        var sampleSize = 1
        // Doubles the factor until the edge divided by it, rounded up, fits 512. For a 1500-pixel
        // edge: 1500, then 750, then 375 with factor 4. Long arithmetic keeps the rounding sum
        // from overflowing.
        while (((maxEdge + sampleSize - 1L) / sampleSize) > MAX_ICON_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }
}
