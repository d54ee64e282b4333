/*
 * Downloads an icon over HTTP and decodes it into a Bitmap no larger than 512 pixels on either
 * side. load opens the connection, readBounded caps the body at 5 MiB, and decode reads the image
 * bounds, picks a power-of-two sample size through sampleSize, then decodes. If the calling thread
 * is interrupted, the read stops with an IOException or decode returns null.
 */
package io.cloudx.adapter.pangle

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Loads Pangle native icon URLs into platform Bitmaps using bounded buffers and sampled decode. */
internal object NativeIconLoader {
    const val MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_ICON_EDGE = 512

    internal fun load(url: URL, timeoutMillis: Int): Bitmap? {
        val connection = (url.openConnection() as HttpURLConnection)
        return try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // use closes the stream before decoding starts; both timeouts take the same value.
            decode(connection.inputStream.use { input -> readBounded(input) })
        } finally {
            connection.disconnect()
        }
    }

    internal fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!Thread.currentThread().isInterrupted) {
            // Asking for at most one byte past the remaining allowance means a body of exactly 5
            // MiB ends on -1, while any larger body shows that extra byte and fails below.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DOWNLOAD_BYTES - output.size() + 1))
            if (read == -1) return output.toByteArray()
            if (read > MAX_DOWNLOAD_BYTES - output.size()) throw IOException("Icon download exceeds ${MAX_DOWNLOAD_BYTES / 1_048_576} MiB")
            output.write(buffer, 0, read)
        }
        throw IOException("Icon load interrupted")
    }

    internal fun sampleSize(width: Int, height: Int): Int? {
        // BitmapFactory leaves non-positive bounds when it cannot read the header, and then decode
        // returns null.
        if (width <= 0 || height <= 0) return null
        val longest = maxOf(width, height).toLong()
        var sampleSize = 1
        // Example: a longest edge of 2000 gives 2000, then 1000, then 500 at size 4, which fits,
        // so 4 is returned.
        while (((longest + sampleSize - 1) / sampleSize) > MAX_ICON_EDGE) sampleSize *= 2
        return sampleSize
    }

    internal fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        if (Thread.currentThread().isInterrupted) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            // inScaled false stops density scaling from enlarging the sampled icon.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // The decoded size is checked again; an oversized bitmap is recycled before null is
        // returned.
        return if (bitmap.width <= MAX_ICON_EDGE && bitmap.height <= MAX_ICON_EDGE) bitmap else bitmap.also { it.recycle() }.let { null }
    }
}
