package io.cloudx.adapter

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Runs block while 127.0.0.1 serves a size x size PNG at path, the system property naming that host. */
fun withImageHost(property: String, path: String, size: Int, block: () -> Unit) {
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(path) { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        start()
    }
    System.setProperty(property, "http://127.0.0.1:${server.address.port}")
    try {
        block()
    } finally {
        server.stop(0)
        System.clearProperty(property)
    }
}

/** The image views in a view tree. */
fun View.imageViews(): List<ImageView> =
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).imageViews() } else listOfNotNull(this as? ImageView)
