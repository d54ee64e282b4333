package host

import android.app.Activity
import android.os.Bundle
import io.cloudx.HostHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The app's activity that the ads show over. */
class AppActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * The host ad SDK's part: reads an input file (system property `host`) of `key=value` lines
 * (`network`, `format`, `server.<key>`, `local.<key>`, `adm`, optionally `consent`, `do_not_sell`,
 * `test_mode`, `ad_unit_id`, `initialize_calls`; `#` starts a comment) and runs it through [HostHarness]: metadata,
 * privacy, initialize, bid extras, load, show, destroy. Prints every callback and the adapter's
 * log; a view format's window is saved as `<shots>/<input file name>.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun run() {
        val file = File(System.getProperty("host") ?: error("no input file (-Dhost=...)"))
        val input = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        println("== host input $file")
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val shot = File(System.getProperty("shots") ?: "target/shots", file.nameWithoutExtension + ".png")
        HostHarness(input["network"] ?: error("no network= in $file"), activity, shot).run(input)
    }
}
