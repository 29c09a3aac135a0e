/*
 * Hosts a WebView that shows a locally installed web bundle managed by HotUpdateManager, and links
 * it to native code through a JavaScript bridge. On create, the manager is initialized in
 * lifecycleScope. On success, the active bundle (or a pending deep-link route) is loaded and an
 * automatic update check starts. On failure, a non-cancelable retry dialog appears. The WebView
 * client reports page-load outcomes, which fade out the splash overlay once and record launch
 * success or failure with the manager. The bottom system inset is tracked, converted to CSS pixels
 * and pushed into the page as runtime fields and CSS variables. Update checks run one at a time
 * and end in a silent reload, a refresh dialog or a store-upgrade dialog.
 */
package com.ralvivex.user.rust.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvivex.user.rust.app.bridge.NativeAppBridge
import com.ralvivex.user.rust.app.bridge.RuntimeInfo
import com.ralvivex.user.rust.app.hotupdate.HotUpdateManager
import com.ralvivex.user.rust.app.hotupdate.UpdateResult
import com.ralvivex.user.rust.app.web.LocalSchemeWebViewClient
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Values are in CSS pixels (device pixels divided by density) and stay zero until the first
     * inset pass. Data-class equality lets updateSafeAreaInsets skip syncs when nothing changed.
     */
    private data class SafeAreaInsets(val top: Double = 0.0, val bottom: Double = 0.0)

    private lateinit var webView: WebView
    private lateinit var splashOverlay: View
    private lateinit var hotUpdateManager: HotUpdateManager

    /**
     * Holds the text of bridge_bootstrap.js from assets, or an empty string if reading fails. When
     * it is blank, neither injection path receives a script.
     */
    private var bootstrapScript: String = ""
    /**
     * Written on the UI thread but also read by the bridge's runtimeInfoProvider lambda, which may
     * run on another thread.
     */
    @Volatile
    private var safeAreaInsets = SafeAreaInsets()
    /**
     * Holds a route taken from a niceappapp deep link until it has been opened. It is set back to
     * null once opened, so later reloads go to the root page.
     */
    private var pendingDeepLinkRoute: String? = null
    /**
     * Several load callbacks call dismissSplashOverlay, and this flag makes the fade run only
     * once.
     */
    private var splashDismissed = false

    /**
     * While this job is active, new checks are dropped, so a manual check made during an automatic
     * one gets no toast or dialog of its own.
     */
    private var checkUpdateJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NiceApp)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        hotUpdateManager = HotUpdateManager(applicationContext)
        webView = findViewById(R.id.webView)
        splashOverlay = findViewById(R.id.splashOverlay)
        bootstrapScript = loadBridgeBootstrapScript()
        // Resolved before any load so that loadActiveBundle can open the deep link as the first
        // page instead of the root.
        pendingDeepLinkRoute = resolveAppRouteFromIntent(intent)
        setupWebView()
        // Loading waits until initialize succeeds. The bundle load is started before the update
        // check, so the current bundle begins loading before any download.
        lifecycleScope.launch {
            runCatching {
                hotUpdateManager.initialize()
            }.onFailure { error ->
                showFatalError("本地资源初始化失败：${error.localizedMessage ?: "未知错误"}")
            }.onSuccess {
                loadActiveBundle()
                // As an automatic check, it shows no toast for NoUpdate, and a failed optional
                // download stays silent.
                triggerCheckForUpdate(manual = false)
            }
        }
    }

    override fun onDestroy() {
        // The interface is removed before destroy so page scripts lose access to the activity
        // during teardown.
        webView.removeJavascriptInterface("AndroidBridge")
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Insets can change while the activity is paused, for example on rotation, so the values
        // are pushed to the page again.
        requestSafeAreaRefresh()
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Bypasses the HTTP cache, so each load goes back through the WebView client.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
        }

        // runtimeInfoProvider is evaluated on each call, so bundleVersion and the safe-area fields
        // reflect current state. bundleVersion falls back to embeddedVersion() when no current
        // version is set. The manual-check callback switches to the UI thread because
        // triggerCheckForUpdate reads and writes checkUpdateJob.
        val bridge = NativeAppBridge(
            runtimeInfoProvider = {
                RuntimeInfo(
                    platform = "android",
                    runtime = "native",
                    appVersion = BuildConfig.VERSION_NAME,
                    appBuild = BuildConfig.VERSION_CODE.toString(),
                    bundleVersion = hotUpdateManager.currentVersion ?: hotUpdateManager.embeddedVersion(),
                    apiBaseUrl = "https://backend.example",
                    safeAreaTop = safeAreaInsets.top,
                    safeAreaBottom = safeAreaInsets.bottom,
                    supportsHotUpdate = true,
                    canCheckUpdate = true,
                )
            },
            manualCheckDispatcher = {
                runOnUiThread {
                    // manual = true turns on the "already latest" toast and the failure dialog for
                    // optional updates.
                    triggerCheckForUpdate(manual = true)
                }
            },
            externalUrlOpener = { url ->
                openExternalUrl(url)
            },
        )

        // This name must match the one removed in onDestroy.
        webView.addJavascriptInterface(bridge, "AndroidBridge")
        // Registered only for the local app origin and run before page scripts. Without the
        // feature, the client gets the script instead, as set below.
        if (bootstrapScript.isNotBlank() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, bootstrapScript, setOf("http://app.niceapp"))
        }
        // The client asks activeDirectoryProvider for the current directory. Its callbacks may run
        // off the UI thread, so each UI change is posted with runOnUiThread, and launch results
        // are recorded in lifecycleScope.
        webView.webViewClient = LocalSchemeWebViewClient(
            activeDirectoryProvider = { hotUpdateManager.activeDirectory() },
            onPageLoaded = {
                runOnUiThread { requestSafeAreaRefresh() }
                runOnUiThread { dismissSplashOverlay() }
                lifecycleScope.launch {
                    // Recorded on every successful page load, including deep-link loads and
                    // reloads after an update.
                    hotUpdateManager.recordLaunchSuccess()
                }
            },
            onNetworkError = {
                runOnUiThread { dismissSplashOverlay() }
                lifecycleScope.launch {
                    // A network error dismisses the splash so the toast is visible, and it counts
                    // as a failed launch.
                    hotUpdateManager.recordLaunchFailure()
                }
                runOnUiThread {
                    Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show()
                }
            },
            onWebError = { message ->
                runOnUiThread { dismissSplashOverlay() }
                lifecycleScope.launch {
                    // A web error is treated the same as a network error, but its toast includes
                    // the client's message.
                    hotUpdateManager.recordLaunchFailure()
                }
                runOnUiThread {
                    Toast.makeText(this, "页面加载失败：$message", Toast.LENGTH_SHORT).show()
                }
            },
            onExternalIntent = { uri ->
                openExternalUri(uri)
            },
            // Handed to the client only when document-start injection is unavailable.
            bootstrapScript = if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                null
            } else {
                bootstrapScript
            },
        )

        // The listener fires only on the next insets dispatch, so an explicit refresh follows to
        // publish values right away.
        installSafeAreaListener()
        requestSafeAreaRefresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later calls to getIntent return this link rather than the
        // launch intent.
        setIntent(intent)
        // Intents without a niceappapp route leave the current page as it is.
        val route = resolveAppRouteFromIntent(intent) ?: return
        pendingDeepLinkRoute = route
        loadPendingDeepLinkRoute()
    }

    private fun dismissSplashOverlay() {
        if (splashDismissed) return
        splashDismissed = true
        // Fades over 260 ms, then sets GONE, because a view with zero alpha still receives
        // touches.
        splashOverlay.animate()
            .alpha(0f)
            .setDuration(260)
            .withEndAction {
                splashOverlay.visibility = View.GONE
            }
            .start()
    }

    private fun loadActiveBundle() {
        val initialRoute = pendingDeepLinkRoute
        // A pending deep link takes the place of the root page and is consumed here.
        if (!initialRoute.isNullOrBlank()) {
            openInternalRoute(initialRoute)
            pendingDeepLinkRoute = null
            return
        }
        webView.loadUrl("http://app.niceapp/")
    }

    private fun loadPendingDeepLinkRoute() {
        val route = pendingDeepLinkRoute ?: return
        // Returns early if onCreate has not yet assigned the WebView; the route then stays
        // pending.
        if (!::webView.isInitialized) return
        openInternalRoute(route)
        pendingDeepLinkRoute = null
    }

    private fun openInternalRoute(route: String) {
        val normalizedRoute = normalizeInternalRoute(route)
        // The whole route becomes the native_route query value. For example, "/a b?x=1" is encoded
        // as "%2Fa%20b%3Fx%3D1", because Uri.encode also escapes "/".
        val encodedRoute = Uri.encode(normalizedRoute)
        webView.loadUrl("http://app.niceapp/?native_route=$encodedRoute")
    }

    private fun normalizeInternalRoute(route: String): String {
        // For example, "orders" becomes "/orders" and "/orders" is left as is.
        if (route.isBlank()) return "/"
        return if (route.startsWith("/")) route else "/$route"
    }

    private fun resolveAppRouteFromIntent(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        return resolveAppRouteFromUri(uri)
    }

    private fun resolveAppRouteFromUri(uri: Uri): String? {
        if (!uri.scheme.equals("niceappapp", ignoreCase = true)) return null
        val hostSegment = uri.host?.lowercase().orEmpty()
        val rawPath = when {
            hostSegment.isEmpty() || hostSegment == "open" -> uri.encodedPath
            hostSegment == "app.niceapp" -> uri.encodedPath
            else -> buildString {
                append("/")
                append(hostSegment)
                uri.encodedPath?.let { append(it) }
            }
        }
        // The assembled path is decoded once, so "%20" becomes a space, and an empty or missing
        // path becomes "/".
        return normalizeInternalRoute(rawPath?.takeIf { it.isNotBlank() }?.let { Uri.decode(it) } ?: "/")
    }

    private fun openExternalUrl(url: String): Boolean {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return false
        // A parse exception and a failed start both give false.
        return runCatching { openExternalUri(Uri.parse(trimmed)) }.getOrDefault(false)
    }

    private fun openExternalUri(uri: Uri): Boolean {
        // On the main thread, the activity is started directly. Any exception, such as no activity
        // handling the URI, turns into false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            }.isSuccess
        }

        // Off the main thread, the start is posted to the UI thread and the caller waits up to 3
        // seconds for the result. If the wait runs out, false is returned.
        val latch = CountDownLatch(1)
        var accepted = false
        runOnUiThread {
            accepted = runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            }.isSuccess
            latch.countDown()
        }
        latch.await(3, TimeUnit.SECONDS)
        return accepted
    }

    private fun triggerCheckForUpdate(manual: Boolean) {
        // Returns if a check is already running, so checks never overlap.
        if (checkUpdateJob?.isActive == true) return
        checkUpdateJob = lifecycleScope.launch {
            when (val result = hotUpdateManager.checkForUpdate(BuildConfig.HOT_UPDATE_API_BASE_URL, BuildConfig.HOT_UPDATE_APP_NAME, "android")) {
                is UpdateResult.NoUpdate -> {
                    if (manual) {
                        Toast.makeText(this@MainActivity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                }
                is UpdateResult.ForceStoreUpdate -> {
                    showForceStoreUpdateDialog()
                }
                is UpdateResult.Available -> {
                    handleAvailableUpdate(result, manual)
                }
            }
        }
    }

    /**
     * A download or install exception is caught. For a forced update, it opens the fatal dialog,
     * whose retry recreates the activity. For an optional update, it shows a dialog only when the
     * check was manual.
     */
    private suspend fun handleAvailableUpdate(update: UpdateResult.Available, manual: Boolean) {
        val installed = runCatching {
            hotUpdateManager.downloadAndInstall(
                downloadUrl = update.downloadUrl,
                expectedSha256 = update.sha256,
                version = update.version,
                sourceFilename = update.sourceFilename,
                publishedAt = update.publishedAt,
            )
        }

        installed.onFailure { error ->
            val message = error.localizedMessage ?: "下载失败"
            if (update.forceUpdate) {
                showFatalError("检测到强制更新，但下载安装失败：$message")
            } else if (manual) {
                showUpdateFailureDialog("下载安装失败：$message")
            }
            return
        }

        // The silent flag is checked before the force flag, so an update marked both silent and
        // forced reloads without any dialog.
        if (update.silentUpdate) {
            applyPreparedUpdate()
            return
        }

        if (update.forceUpdate) {
            showForceRefreshDialog(update.version)
        } else {
            showOptionalRefreshDialog(update.version)
        }
    }

    private fun applyPreparedUpdate() {
        // Reloads through loadActiveBundle, so a pending deep link is opened instead of the root
        // page. The client then serves whatever activeDirectory() returns.
        loadActiveBundle()
    }

    private fun showOptionalRefreshDialog(version: String?) {
        MaterialAlertDialogBuilder(this)
            .setTitle("新版本已准备完成")
            .setMessage("版本 $version 已下载，可立即刷新生效。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("立即刷新") { _, _ ->
                applyPreparedUpdate()
            }
            .show()
    }

    private fun showForceRefreshDialog(version: String?) {
        MaterialAlertDialogBuilder(this)
            .setTitle("检测到关键更新")
            .setMessage("版本 $version 已下载，请立即刷新继续使用。")
            .setCancelable(false)
            .setPositiveButton("立即刷新") { _, _ ->
                applyPreparedUpdate()
            }
            .show()
    }

    private fun showUpdateFailureDialog(message: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("更新失败")
            .setMessage(message)
            .setPositiveButton("我知道了", null)
            .show()
    }

    private fun showForceStoreUpdateDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("需要升级应用")
            .setMessage("当前原生壳版本过低，请前往应用商店升级后继续使用。")
            .setCancelable(false)
            .setPositiveButton("我知道了", null)
            .show()
    }

    /**
     * recreate reruns onCreate, which repeats initialization and the automatic update check.
     */
    private fun showFatalError(message: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("启动失败")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ ->
                recreate()
            }
            .show()
    }

    private fun installSafeAreaListener() {
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, windowInsets ->
            updateSafeAreaInsets(windowInsets)
            windowInsets
        }
    }

    private fun requestSafeAreaRefresh() {
        if (!::webView.isInitialized) return
        webView.post {
            ViewCompat.requestApplyInsets(webView)
            // requestApplyInsets works asynchronously, so the root insets are read directly. The
            // sync is always pushed because updateSafeAreaInsets skips unchanged values, and a
            // newly loaded page would otherwise keep its defaults.
            ViewCompat.getRootWindowInsets(webView)?.let(::updateSafeAreaInsets)
            syncSafeAreaToWebView(safeAreaInsets)
        }
    }

    private fun updateSafeAreaInsets(windowInsets: WindowInsetsCompat) {
        // Visibility is ignored so that hidden bars still count. Only the bottom is published, as
        // the larger of the bar and gesture insets, and top is always 0. For example, a 48 px bar
        // with a 0 px gesture inset at density 2.0 gives 24.0.
        val systemBarsInsets = windowInsets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.statusBars()
                or WindowInsetsCompat.Type.navigationBars()
                or WindowInsetsCompat.Type.displayCutout(),
        )
        val systemGestureInsets = windowInsets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemGestures(),
        )

        val nextInsets = SafeAreaInsets(
            top = 0.0,
            bottom = pxToCssPx(
                max(systemBarsInsets.bottom, systemGestureInsets.bottom),
            ),
        )

        // Skips the sync when the insets equal the last ones stored.
        if (nextInsets == safeAreaInsets) return

        safeAreaInsets = nextInsets
        syncSafeAreaToWebView(nextInsets)
    }

    private fun syncSafeAreaToWebView(insets: SafeAreaInsets) {
        if (!::webView.isInitialized) return

        val top = formatCssNumber(insets.top)
        val bottom = formatCssNumber(insets.bottom)
        // Creates window.__NICE_RUNTIME__ if it is missing, then sets the numbers and the two CSS
        // variables on the root element. For example, a bottom inset of 24.0 becomes "24.00px".
        val script = """
            (function () {
              const runtime = window.__NICE_RUNTIME__ && typeof window.__NICE_RUNTIME__ === 'object'
                ? window.__NICE_RUNTIME__
                : (window.__NICE_RUNTIME__ = {});
              runtime.safeAreaTop = $top;
              runtime.safeAreaBottom = $bottom;
              const root = document && document.documentElement;
              if (root && root.style) {
                root.style.setProperty('--native-safe-area-top', '${top}px');
                root.style.setProperty('--native-safe-area-bottom', '${bottom}px');
              }
            })();
        """.trimIndent()

        // Posted to the view's queue, and any exception from evaluateJavascript is dropped.
        webView.post {
            runCatching {
                webView.evaluateJavascript(script, null)
            }
        }
    }

    private fun pxToCssPx(px: Int): Double {
        val density = resources.displayMetrics.density
        // For example, 63 px at density 2.625 gives 24.0.
        return px / density.toDouble()
    }

    private fun formatCssNumber(value: Double): String {
        // Locale.US keeps the decimal separator a dot for JavaScript and CSS on any device locale.
        // For example, 24.0 becomes "24.00".
        return String.format(Locale.US, "%.2f", value)
    }

    private fun loadBridgeBootstrapScript(): String {
        return runCatching {
            // A missing asset or a read error gives an empty string instead of an exception.
            assets.open("bridge_bootstrap.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("")
    }
}
