/*
 * Drives one network's adapter objects through the host SDK's call order: metadata, privacy,
 * initialize, bid extras, create and load, then show and destroy. Each step is printed as a "> "
 * line, and each listener callback is recorded through say. Calls that answer through a listener
 * go through ask, which clears the shared answer field, starts the call and pumps the main looper
 * until the single listener object sets that field. Load callbacks also set loaded, and show reads
 * it to choose between placing a view, rendering a native ad and showing a full-screen ad. Adapter
 * objects are looked up by reflection, so a network can supply any subset of them.
 */
package io.cloudx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The host ad SDK's part, as the adapters expect it: finds a network's objects by name
 * (`io.cloudx.adapter.<network>.<Name>`, the Kotlin object's INSTANCE), drives them with the host's
 * params on the thread each asks for, waits for each answer while the main looper runs, and
 * records every listener callback in [events] (also printed). A missing object is told, not failed.
 */
class HostHarness(private val network: String, private val activity: Activity, private val shot: File? = null) {
    /**
     * Synchronized because callbacks from work started on the background thread can add to it
     * while the test thread reads it.
     */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Used by create and bidExtras; run replaces it when the input has ad_unit_id.
     */
    var adUnitId = "$network-ad-unit"
    /**
     * One logger, passed in every params object.
     */
    private val logger = CloudXLogger("CloudX-$network")
    /**
     * The name of the callback that ended the current ask. It is null while ask is still waiting,
     * and it is written from whichever thread calls the listener.
     */
    @Volatile private var answer: String? = null
    /** What the last load handed the host: the view, the native ad, or true for a full-screen ad. */
    @Volatile var loaded: Any? = null
        /**
         * Only load clears it and only the listener sets it, so show sees the result of the last
         * load.
         */
        private set

    /**
     * The whole sequence for one input: `format`, `server.<key>` (server extras; true/false go in as
     * Booleans, the rest as Strings), `local.<key>` (local extras; Booleans, numbers or Strings),
     * `adm`, and optionally `consent`, `do_not_sell`, `test_mode`, `ad_unit_id`, `initialize_calls` (calls
     * made at once, before the first answers).
     */
    fun run(input: Map<String, String>) {
        // The format defaults to banner.
        val format = input["format"] ?: "banner"
        val server = Bundle()
        input.filterKeys { it.startsWith("server.") }.forEach { (k, v) ->
            val key = k.removePrefix("server.")
            // Only exactly "true" or "false" becomes a Boolean; for example, "True" or "1" is
            // stored as a String.
            v.toBooleanStrictOrNull()?.let { server.putBoolean(key, it) } ?: server.putString(key, v)
        }
        // Each value is tried as a Boolean, then as a Double, then kept as a String, so "10"
        // arrives as 10.0.
        val local = input.filterKeys { it.startsWith("local.") }.entries
            .associate { (k, v) -> k.removePrefix("local.") to (v.toBooleanStrictOrNull() ?: v.toDoubleOrNull() ?: v) }
        input["ad_unit_id"]?.let { adUnitId = it }
        metadata()
        // A missing key gives null; a value other than true or false throws.
        privacy(CloudXPrivacySettings(input["consent"]?.toBooleanStrict(), input["do_not_sell"]?.toBooleanStrict()))
        // initialize_calls must parse as an Int when present.
        initialize(server, input["test_mode"] == "true", input["initialize_calls"]?.toInt() ?: 1)
        bidExtras(format, server)
        // With no factory for the format, the run stops here: nothing is shown and destroy is not
        // called.
        val adapter = load(format, server, local, input["adm"].orEmpty()) ?: return
        // An error callback leaves loaded null, so the run goes straight to destroy.
        if (loaded != null) show(adapter, format)
        println("> destroy")
        adapter.destroy()
        // Lets work posted by destroy run before the next input.
        idle(500)
    }

    /**
     * A missing provider makes this return null after say has recorded the missing class.
     */
    fun metadata() = find<CloudXAdapterMetadataProvider>("MetadataProvider")?.run {
        say("metadata", "adapter $adapterVersion", "sdk $networkSdkVersion", "host $minimumSdkVersion ($minimumSdkVersionCode)",
            "api $adapterApiVersion", extras.getStringArrayList("supportedAdFormats"))
        // This only records a note; the run goes on.
        if (minimumSdkVersionCode > SDK_VERSION_CODE) say("needs a newer host than $SDK_VERSION")
    }

    fun privacy(settings: CloudXPrivacySettings) = find<CloudXAdapterPrivacyHandler>("PrivacyHandler")?.run {
        println("> updatePrivacySettings(consent=${settings.manualHasUserConsent}, doNotSell=${settings.manualIsDoNotSell})")
        // Not wrapped in ask, because no listener answer is awaited.
        updatePrivacySettings(CloudXAdapterPrivacyParams(activity, settings, logger))
    }

    /**
     * All the calls are made back to back before the wait starts, so the first answer from any of
     * them ends the wait.
     */
    fun initialize(serverExtras: Bundle, testMode: Boolean = false, calls: Int = 1) = ask("initialize") {
        find<CloudXAdapterInitializer>("Initializer")?.let { initializer -> repeat(calls) {
            initializer.initialize(CloudXAdapterInitParams(activity, serverExtras, testMode, SDK_VERSION, logger, listener)) } }
    }

    fun bidExtras(format: String, serverExtras: Bundle) = ask("provideExtras") {
        find<CloudXAdapterBidRequestExtrasProvider>("BidRequestExtrasProvider")?.let { provider ->
            val adFormat = if (format.startsWith("native")) CloudXAdFormat.NATIVE else CloudXAdFormat.valueOf(format.uppercase())
            // on returns Unit, so the block is non-null and ask waits for the answer.
            on(provider.extrasThreadRequirement) {
                provider.provideExtras(CloudXAdapterBidExtrasParams(activity, adFormat, adUnitId, serverExtras, SDK_VERSION, logger, listener))
            }
        }
    }

    /** Creates the format's adapter through its factory and loads it; null when there is no factory. */
    fun load(format: String, serverExtras: Bundle, localExtras: Map<String, Any>, adm: String,
             size: CloudXAdViewSize = if (format == "mrec") CloudXAdViewSize.MREC else CloudXAdViewSize.standard): CloudXAdapter? {
        // Cleared before create, so a failed load cannot show the ad from an earlier run.
        loaded = null
        val adapter = create(format, serverExtras, localExtras, adm, size) ?: return null
        // Waits for onAdLoaded, onNativeAdLoaded or onAdError.
        ask("load") { on(adapter.loadThreadRequirement) { adapter.load(CloudXAdapterLoadParams()) } }
        return adapter
    }

    /**
     * Any format not listed goes to the native factory. Only rewarded params carry local extras
     * and REWARD, and the app-open params carry no SDK version.
     */
    fun create(format: String, serverExtras: Bundle, localExtras: Map<String, Any>, adm: String, size: CloudXAdViewSize): CloudXAdapter? {
        println("> create $format adapter")
        return when (format) {
            "banner", "mrec" -> find<CloudXAdViewAdapterFactory>("AdViewFactory")?.create(
                CloudXAdViewAdapterParams(activity, adUnitId, serverExtras, adm, size, SDK_VERSION, listener, logger))
            "interstitial" -> find<CloudXInterstitialAdapterFactory>("InterstitialFactory")?.create(
                CloudXInterstitialAdapterParams(activity, adUnitId, serverExtras, adm, SDK_VERSION, listener, logger))
            "rewarded" -> find<CloudXRewardedAdapterFactory>("RewardedFactory")?.create(
                CloudXRewardedAdapterParams(activity, adUnitId, serverExtras, localExtras, adm, REWARD, SDK_VERSION, listener, logger))
            "app_open" -> find<CloudXAppOpenAdapterFactory>("AppOpenFactory")?.create(
                CloudXAppOpenAdapterParams(activity, adUnitId, serverExtras, adm, listener, logger))
            else -> find<CloudXNativeAdAdapterFactory>("NativeFactory")?.create(
                CloudXNativeAdAdapterParams(activity, adUnitId, serverExtras, localExtras, adm, SDK_VERSION, listener, logger))
        }
    }

    /** A view or native ad goes into the window (then a shot and the user's tap); a full-screen ad is shown. */
    fun show(adapter: CloudXAdapter, format: String) {
        // A full-screen load stores true, so it falls to the last branch.
        when (val ad = loaded) {
            is View -> {
                val size = if (format == "mrec") CloudXAdViewSize.MREC else CloudXAdViewSize.standard
                // The size is converted from dp to pixels, and the ad view itself is the tap
                // target.
                place(ad, FrameLayout.LayoutParams(dp(size.w), dp(size.h), Gravity.CENTER), ad)
            }
            is CloudXNativeAd -> render(ad)
            else -> (adapter as? CloudXFullscreenAdapter)?.let { fullscreen ->
                say("isAdReady", fullscreen.isAdReady())
                // onAdDisplayed only records the event, so this wait ends on onAdHidden or
                // onAdError.
                ask("show") { on(fullscreen.showThreadRequirement) { fullscreen.show(CloudXAdapterShowParams(activity)) } }
            }
        }
        // Lets callbacks that come after the show, such as impression and click, arrive before
        // destroy.
        idle(1000)
    }

    /**
     * Builds the native view the way a host app would: asset views in a white column, and the
     * options view at the top end above the column.
     */
    private fun render(ad: CloudXNativeAd) {
        val view = CloudXNativeAdView(activity)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        view.iconView = ImageView(activity).apply { setImageDrawable(ad.icon?.drawable) }
        view.titleView = TextView(activity).apply { text = ad.title; textSize = 18f }
        view.advertiserView = TextView(activity).apply { text = ad.advertiser }
        view.bodyView = TextView(activity).apply { text = ad.body }
        view.callToActionView = Button(activity).apply { text = ad.callToAction }
        listOfNotNull(view.iconView, view.titleView, view.advertiserView, view.bodyView, ad.mediaView, view.callToActionView)
            .forEach { column.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, if (it === ad.mediaView) dp(160) else WRAP_CONTENT)) }
        view.addView(column)
        ad.optionsView?.let { view.addView(it, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END)) }
        // The call-to-action button is the tap target. prepareForInteraction runs only after the
        // view is in the window, and its return value is recorded.
        place(view, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER), view.callToActionView!!) {
            say("prepareForInteraction", ad.prepareForInteraction(listOfNotNull(view.titleView, view.iconView, view.callToActionView), view))
        }
    }

    private fun place(view: View, params: FrameLayout.LayoutParams, tap: View, placed: () -> Unit = {}) {
        // Replaces the whole content each time on a light gray background, so only this ad is on
        // screen.
        activity.setContentView(FrameLayout(activity).apply { setBackgroundColor(Color.LTGRAY); addView(view, params) })
        placed()
        // Runs layout and draw so the decor view has a size before the shot.
        idle(500)
        shot?.let { file ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // Draws the whole window: the ad together with its background.
            root.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("> shot $file")
        }
        println("> the user taps the ad")
        // Simulates the user's tap through the view's click handling.
        tap.performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> find(name: String): T? = try {
        // Reads the static INSTANCE field that a Kotlin object compiles to.
        Class.forName("io.cloudx.adapter.$network.$name").getField("INSTANCE").get(null) as T
    } catch (e: ClassNotFoundException) {
        // Only a missing class is caught: it is recorded and gives null, and the step is skipped.
        say("missing", "io.cloudx.adapter.$network.$name")
        null
    }

    private fun on(requirement: CloudXAdapterThreadRequirement, block: () -> Unit) {
        // BACKGROUND runs the block on a new thread; every other requirement runs it inline on the
        // calling thread.
        if (requirement == CloudXAdapterThreadRequirement.BACKGROUND) thread(name = "host-background") { block() } else block()
    }

    /** Starts a call that answers through a listener and waits for the answer; nothing when the object is missing. */
    private fun ask(what: String, start: () -> Unit?) {
        // Cleared first, so an answer left by an earlier call cannot end this wait.
        answer = null
        println("> $what")
        // A null result means the object was missing, so there is nothing to wait for.
        if (start() == null) return
        // Up to 500 rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real
        // time, so background threads can run. The wait ends after about 5 s.
        repeat(500) {
            if (answer != null) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Recorded as an event, so a silent adapter shows up in the output instead of hanging.
        say("no answer", what)
    }

    /**
     * Advances only the main looper, unlike the plug-in tests' idleLoopers.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The names of the events, without their arguments. */
    fun names() = events.map { it.substringBefore('(') }

    /**
     * The result is truncated; for example, 50dp at density 2 gives 100 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    private fun say(name: String, vararg args: Any?) {
        // Builds a line such as "onAdError(3: message, null)". Bundle keys are sorted so the
        // output is stable, and a View shows its class and layout size in pixels.
        val line = name + args.joinToString(", ", "(", ")") { arg ->
            when (arg) {
                is CloudXError -> "${arg.code}: ${arg.message}"
                is Bundle -> arg.keySet().sorted().joinToString(", ", "{", "}") { "$it=${arg.get(it)}" }
                is View -> "${arg.javaClass.simpleName} ${arg.layoutParams?.let { "${it.width}x${it.height}px" }.orEmpty()}".trim()
                else -> arg.toString()
            }
        }
        events += line
        println("  $line")
    }

    private fun answer(name: String, vararg args: Any?) {
        say(name, *args)
        // Set after say, so the event is already recorded when ask's wait ends.
        answer = name
    }

    /**
     * One object serves every listener interface. Callbacks that end a load, init, extras or show
     * call answer; displayed, impression, click and reward only record an event.
     */
    private val listener = object : CloudXAdapterInitListener, CloudXAdapterBidExtrasListener, CloudXAdViewAdapterListener,
        CloudXInterstitialAdapterListener, CloudXRewardedAdapterListener, CloudXAppOpenAdapterListener, CloudXNativeAdAdapterListener {
        override fun onInitialized() = answer("onInitialized")
        override fun onInitializationFailed(error: CloudXError) = answer("onInitializationFailed", error)
        override fun onExtrasProvided(extras: Bundle) = answer("onExtrasProvided", extras)
        override fun onExtrasProvisionFailed(error: CloudXError) = answer("onExtrasProvisionFailed", error)
        // loaded is set before answer, so load and run see it as soon as the wait ends.
        override fun onAdLoaded(adView: View, extraInfo: Bundle?) { loaded = adView; answer("onAdLoaded", adView, extraInfo) }
        override fun onAdLoaded(extraInfo: Bundle?) { loaded = true; answer("onAdLoaded", extraInfo) }
        // Only the title is recorded, not the whole ad.
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) { loaded = nativeAd; answer("onNativeAdLoaded", nativeAd.title, extraInfo) }
        override fun onAdDisplayed(extraInfo: Bundle?) = say("onAdDisplayed", extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = say("onAdImpression", extraInfo)
        override fun onAdImpression() = say("onAdImpression")
        override fun onAdClicked(extraInfo: Bundle?) = say("onAdClicked", extraInfo)
        override fun onAdClicked() = say("onAdClicked")
        override fun onUserRewarded(reward: CloudXReward) = say("onUserRewarded", reward)
        override fun onAdHidden(extraInfo: Bundle?) = answer("onAdHidden", extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = answer("onAdError", error, extraInfo)
        override fun onAdError(error: CloudXError) = answer("onAdError", error)
    }

    companion object {
        /**
         * The host version passed to adapters; its code form is compared against the adapter's
         * minimum in metadata.
         */
        const val SDK_VERSION = "4.7.0"
        const val SDK_VERSION_CODE = 4_007_000
        /**
         * The reward passed to rewarded adapters.
         */
        val REWARD = CloudXReward("coins", 10)

        /** Clears an object's AtomicBoolean flags, private ones too, so a test starts as a fresh process. */
        fun clearFlags(target: Any, vararg flags: String) = flags.forEach {
            (target.javaClass.getDeclaredField(it).apply { isAccessible = true }.get(target) as AtomicBoolean).set(false)
        }
    }
}
