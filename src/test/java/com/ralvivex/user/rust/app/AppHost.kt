/*
 * Each action (start, link, tap, callBridge, insets) changes the app and then calls settle. settle
 * repeats rounds: it advances the main looper 50 ms, replays any script or URL the shadow WebView
 * recorded, and checks the activity's coroutines. It stops after ten quiet rounds in a row or at
 * the deadline. Page loads replay the client's callbacks in WebView order through load. What
 * happens is kept as text lines in events, which report hands out and clears; served, scripts and
 * startedIntents keep growing for the host's whole life.
 */
package com.ralvivex.user.rust.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.ralvivex.user.rust.app.bridge.NativeAppBridge
import com.ralvivex.user.rust.app.web.LocalSchemeWebViewClient
import java.io.File
import java.time.Duration
import java.util.concurrent.FutureTask
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part under Robolectric, whose WebView renders nothing and calls no client: starts
 * MainActivity, lets its looper and coroutines settle, puts each URL the app loads through the
 * client the app registered, as a WebView would, and taps dialogs as the person would.
 */
class AppHost {
    data class Served(val url: String, val status: Int, val mimeType: String?, val body: String) {
        /**
         * The title is the text between the first <title> tags, or the first line of the body if
         * there is none. For example, "net::ERR_NAME_NOT_RESOLVED" is its own title. The regex has
         * no DOTALL, so a title that spans lines is not found.
         */
        val title: String get() = Regex("<title>(.*?)</title>").find(body)?.groupValues?.get(1) ?: body.lineSequence().first()
    }

    /**
     * This is null until start, so activity and every getter built on it throw
     * NullPointerException before that.
     */
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val webView: WebView get() = activity.findViewById(R.id.webView)
    val client: LocalSchemeWebViewClient get() = shadowOf(webView).webViewClient as LocalSchemeWebViewClient
    val bridge: NativeAppBridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as NativeAppBridge
    val filesDir: File get() = RuntimeEnvironment.getApplication().filesDir

    var offline = false
    val served = mutableListOf<Served>()
    val scripts = mutableListOf<String>()
    val startedIntents = mutableListOf<Intent>()
    private val events = mutableListOf<String>()
    /**
     * These count the toasts and dialogs already turned into events, so each one is reported once.
     * If several toasts appear in one settle, only the latest text is recorded.
     */
    private var toastsSeen = 0
    private var dialogsSeen = 0

    fun start(uri: String? = null) {
        // The previous activity is taken through pause, stop and destroy before the new one is
        // built. served and the other lists survive, so tests can compare loads across starts.
        controller?.pause()?.stop()?.destroy()
        // Without a uri this is a plain launcher start. With one, it is a VIEW intent carrying the
        // deep link.
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun link(uri: String) {
        // The link goes to the running activity as a new intent; the activity is not recreated.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        settle()
    }

    fun tap(buttonText: String) {
        // The dialog tapped is the newest one still showing. This throws NoSuchElementException if
        // there is none, or if no visible button has exactly this text.
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it) }
            .first { it.visibility == View.VISIBLE && it.text.toString() == buttonText }
            .performClick()
        settle()
    }

    /** Calls a method of the object registered as AndroidBridge on a thread of its own, as the page's script does. */
    fun callBridge(method: String, vararg args: String): Any? {
        // The method is the first public one matching both name and argument count; every argument
        // is passed as a String.
        val target = NativeAppBridge::class.java.methods.first { it.name == method && it.parameterCount == args.size }
        val bridge = bridge
        // The call runs on its own thread while the loop below idles the main looper. A bridge
        // method that waits for work posted to the main thread can therefore still finish.
        val call = FutureTask<Any?> { target.invoke(bridge, *args) }.also { Thread(it).start() }
        while (!call.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        settle()
        // A failure inside the method comes back from get() as an ExecutionException.
        return call.get()
    }

    fun insets(bottomPx: Int) {
        // Only the bottom navigation-bar inset is set, both with and without visibility. For
        // example, insets(96) gives a 96 px bottom inset.
        val bottom = Insets.of(0, 0, 0, bottomPx)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.navigationBars(), bottom)
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), bottom)
            .build()
        ViewCompat.dispatchApplyWindowInsets(webView, insets)
        settle()
    }

    /** Runs the main looper and waits for the activity's coroutines, bounded in time. */
    fun settle(timeoutMillis: Long = 20_000) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var quietRounds = 0
        // Each round runs 50 ms of looper time, so ending needs at least 500 ms of quiet looper
        // time. A round counts as quiet only if no URL was loaded and no coroutine was active.
        // When the deadline passes, the loop just ends without failing, and the caller goes on
        // with whatever state exists.
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val loaded = playWebView()
            // Only direct child jobs of the activity's lifecycleScope are checked.
            val working = activity.lifecycleScope.coroutineContext[Job]!!.children.any { it.isActive }
            quietRounds = if (loaded || working) 0 else quietRounds + 1
            if (working) Thread.sleep(10)
        }
        collectEvents()
    }

    /** Plays one page load of the WebView through the app's client. */
    fun load(url: String): Served {
        val view = webView
        val client = client
        val request = request(url)
        client.onPageStarted(view, url, null)
        // When offline, the client is never asked, so even local pages fail. A null response,
        // whether offline or from a non-local URL, is played as a failed host lookup, which the
        // client reports as a network error.
        val response = if (offline) null else client.shouldInterceptRequest(view, request)
        val result = if (response == null) {
            client.onReceivedError(view, request, error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"))
            Served(url, 0, null, "net::ERR_NAME_NOT_RESOLVED")
        } else {
            // A response made without a status is a 200 to the WebView.
            val status = response.statusCode.takeIf { it != 0 } ?: 200
            // An error status is reported before onPageFinished, so the client's failure flag is
            // set when finished is called.
            if (status >= 400) client.onReceivedHttpError(view, request, response)
            Served(url, status, response.mimeType, response.data.use { it.readBytes().toString(Charsets.UTF_8) })
        }
        client.onPageFinished(view, url)
        return result
    }

    /**
     * The request is for the main frame unless mainFrame is false, which lets tests play a
     * subresource request.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun error(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /**
     * This is null when bundles.json does not exist. It is "" when the file has no active_version
     * key, because that is what optString returns.
     */
    fun activeVersion(): String? = File(filesDir, "bundles/bundles.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).optString("active_version") }

    /** What happened since the last call, one line each. */
    fun report(): List<String> {
        val lines = events.toList()
        events.clear()
        val splash = activity.findViewById<View>(R.id.splashOverlay)
        // The splash and active_version lines are always added, even when no events occurred.
        return lines + "splash overlay: ${if (splash.visibility == View.VISIBLE) "visible" else "gone"}" +
            "active_version: ${activeVersion()}"
    }

    private fun playWebView(): Boolean {
        val shadow = shadowOf(webView)
        shadow.lastEvaluatedJavascript?.let { script ->
            scripts += script
            events += "javascript: ${script.lines().joinToString(" ") { it.trim() }}"
            // Both shadow fields are cleared by reflection after reading. Otherwise every settle
            // round would replay the same script or URL, and settle would never get a quiet round.
            clearShadowField(shadow, "lastEvaluatedJavascript")
        }
        // A script alone returns false, so it does not reset settle's count of quiet rounds; only
        // a loaded URL does.
        val url = shadow.lastLoadedUrl ?: return false
        clearShadowField(shadow, "lastUrl")
        val result = load(url)
        served += result
        events += "loaded $url -> ${result.status} ${result.mimeType} \"${result.title}\""
        return true
    }

    private fun clearShadowField(shadow: ShadowWebView, name: String) {
        ShadowWebView::class.java.getDeclaredField(name).apply { isAccessible = true }.set(shadow, null)
    }

    private fun collectEvents() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            events += "toast: ${ShadowToast.getTextOfLatestToast()}"
        }
        val dialogs = ShadowDialog.getShownDialogs()
        // Only dialogs shown since the last collection are reported, and only AlertDialogs. A
        // title or message view that is missing prints as null.
        dialogs.drop(dialogsSeen).filterIsInstance<AlertDialog>().forEach { dialog ->
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }.map { "[${it.text}]" }
            events += "dialog: $title | $message | ${buttons.joinToString(" ")}"
        }
        // The count covers every shown dialog, AlertDialog or not, so none is looked at again.
        dialogsSeen = dialogs.size
        while (true) {
            // This drains every activity start still queued on the shadow application, in order.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            startedIntents += intent
            events += "intent: ${intent.action} ${intent.data}"
        }
    }
}
