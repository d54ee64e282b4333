package engine

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.dalvaria.nativeadmanager.NativeAdBridge
import com.dalvaria.nativeadmanager.idleLoopers
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The game's activity: what the engine's player activity is to the plug-in. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen)
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
    }
}

/** Another SDK's full-screen ad activity, brought in front of the game by the `foreign` line. */
class ForeignAdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen)
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Another SDK's ad"; textSize = 28f; gravity = Gravity.CENTER; setBackgroundColor(0xFF3F51B5.toInt())
        })
    }
}

/**
 * The engine's part: runs a file of calls (system property `calls`) against NativeAdBridge, as the
 * engine calls it: static, by name, arguments converted to the parameter types. One call a line:
 * `name arg arg ...`; the last argument takes the rest of the line (a layout JSON), `""` is an empty
 * string. `wait <ms>` lets the main looper run that long; `shot <name>` saves a PNG of the window
 * into the folder of the system property `shots`; `rotate landscape|portrait` turns the game's activity
 * (it handles the change itself, as the engine's does); `foreign front|back` brings another SDK's ad
 * activity in front of the game and takes it away. Lines starting with `#` are comments.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class EngineExample {

    private val shots = File(System.getProperty("shots") ?: "target/shots")
    private lateinit var game: ActivityController<GameActivity>
    private var foreign: ActivityController<ForeignAdActivity>? = null

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = GameActivity::class.java.name; packageName = app.packageName; configChanges = -1
        })
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        val file = File(System.getProperty("calls") ?: error("no calls file (-Dcalls=...)"))
        println("== calls from $file")
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val name = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (name) {
                "wait" -> idle(rest.trim().toLong())
                "shot" -> shot(rest.trim())
                "rotate" -> rotate(rest.trim())
                "foreign" -> foreign(rest.trim() == "front")
                else -> call(name, rest)
            }
        }
    }

    // The loaders' work on their own threads, and what it posts back, runs at each step of the clock.
    private fun idle(ms: Long) = idleLoopers(ms)

    private fun rotate(to: String) {
        RuntimeEnvironment.setQualifiers(if (to == "landscape") "+land" else "+port")
        game.configurationChange()
        idle(100)
        println("> rotate $to")
    }

    private fun foreign(front: Boolean) {
        val f = foreign
        if (front && f == null) {
            game.pause()
            foreign = Robolectric.buildActivity(ForeignAdActivity::class.java).setup()
            game.stop()
        } else if (!front && f != null) {
            f.pause()
            game.restart().resume()
            f.stop().destroy()
            foreign = null
        }
        idle(100)
        println("> foreign ${if (front) "front" else "back"}")
    }

    private fun shot(name: String) {
        // The activity in front: the foreign one while it is there.
        val root = (foreign ?: game).get().window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        shots.mkdirs()
        val out = File(shots, "$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot $out (${bmp.width}x${bmp.height})")
    }

    private fun call(name: String, rest: String) {
        val candidates = NativeAdBridge::class.java.methods.filter { it.name == name && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        val method = candidates.maxByOrNull { it.parameterCount } ?: error("NativeAdBridge has no static $name")
        val n = method.parameterCount
        val words = if (n == 0) emptyList() else rest.trim().split(Regex("\\s+"), n).let { if (it == listOf("")) emptyList() else it }
        require(words.size == n) { "$name takes $n arguments, got ${words.size}: $rest" }
        val args = method.parameterTypes.zip(words).map { (type, w) -> convert(type, if (w == "\"\"") "" else w) }
        val result = method.invoke(null, *args.toTypedArray())
        println("> $name(${words.joinToString(", ")})" + if (method.returnType == Void.TYPE) "" else " = $result")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun convert(type: Class<*>, w: String): Any = when (type) {
        Int::class.javaPrimitiveType -> w.toInt()
        Long::class.javaPrimitiveType -> w.toLong()
        Float::class.javaPrimitiveType -> w.toFloat()
        Double::class.javaPrimitiveType -> w.toDouble()
        Boolean::class.javaPrimitiveType -> w.toBooleanStrict()
        else -> w
    }
}
