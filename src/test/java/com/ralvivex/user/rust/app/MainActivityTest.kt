/*
 * Drives the whole app through AppHost and checks its results from outside: files under
 * filesDir/bundles, the URLs and bodies served, the event lines and the intents started. The
 * embedded bundle's version is the native version plus the build number. Build 1 gives
 * 1.0.1-build.1, and raising the package's long version code to 2 gives 1.0.1-build.2.
 */
package com.ralvivex.user.rust.app

import android.content.Intent
import com.ralvivex.user.rust.app.hotupdate.HotUpdateManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()
    /**
     * This reads host.filesDir each time it is used.
     */
    private val bundles get() = File(host.filesDir, "bundles")

    /**
     * The helper writes a one-page folder and installs it through HotUpdateManager with no
     * download. The page title "bundle <version>" makes it recognisable in served titles. It needs
     * host.activity, so it can only run after start.
     */
    private fun installBundle(version: String) {
        val payload = File(host.filesDir, "payload-$version").apply { mkdirs() }
        File(payload, "index.html").writeText("<title>bundle $version</title>")
        HotUpdateManager(host.activity).installExtractedBundle(payload, version, null, null)
    }

    @Test
    fun firstStartInstallsAndServesTheEmbeddedBundle() {
        host.start()

        assertTrue(File(bundles, "versions/1.0.1-build.1/index.html").exists())
        assertTrue(File(bundles, "active/index.html").exists())
        assertEquals("1.0.1-build.1", host.activeVersion())
        // single() asserts that a first start loads exactly one page.
        val page = host.served.single()
        assertEquals("http://app.niceapp/", page.url)
        assertEquals(200, page.status)
        assertTrue(page.body.contains("embedded bundle"))
        assertTrue(page.body.contains("window.__NICE_RUNTIME__"))
        assertTrue(page.body.contains("src=\"./assets/index.js\""))
        assertTrue(host.report().contains("splash overlay: gone"))
    }

    @Test
    fun laterStartsReactivateANewEmbeddedBundleAndRestoreAMissingActiveCopy() {
        host.start()
        installBundle("2.0.0")
        // Raising the installed package's long version code to 2 makes the next start find a new
        // embedded bundle, 1.0.1-build.2. That bundle replaces the installed 2.0.0 as active.
        val packageInfo = shadowOf(host.activity.packageManager).getInternalMutablePackageInfo(host.activity.packageName)
        packageInfo.longVersionCode = 2

        host.start()
        assertEquals("1.0.1-build.2", host.activeVersion())
        assertTrue(host.served.last().body.contains("embedded bundle"))

        // After the active copy's index.html is deleted, the next start copies it back and serves
        // the page with a 200.
        File(bundles, "active/index.html").delete()
        host.start()
        assertEquals(200, host.served.last().status)
        assertTrue(File(bundles, "active/index.html").exists())
    }

    @Test
    fun deepLinksOpenTheirRouteOnAColdStartAndOnARunningApp() {
        host.start("niceappapp://open/orders/42")
        host.link("niceappapp://app.niceapp/cart")
        host.link("niceappapp://shop/items/7")

        // Each link loads the root with its route percent-encoded in native_route. The host "open"
        // and the host app.niceapp are dropped, while any other host, such as "shop", becomes the
        // first path segment.
        assertEquals(
            listOf("%2Forders%2F42", "%2Fcart", "%2Fshop%2Fitems%2F7").map { "http://app.niceapp/?native_route=$it" },
            host.served.map { it.url },
        )
    }

    @Test
    fun theBridgeGivesRuntimeInfoAndChecksForUpdatesOnRequest() {
        host.start()
        val info = JSONObject(host.callBridge("getRuntimeInfo") as String)
        assertEquals("android", info.getString("platform"))
        assertEquals("1.0.1", info.getString("appVersion"))
        assertEquals("1", info.getString("appBuild"))
        assertEquals("1.0.1-build.1", info.getString("bundleVersion"))
        assertEquals(0.0, info.getDouble("safeAreaBottom"), 0.0)
        assertEquals("", host.callBridge("getPushToken"))

        assertEquals(true, host.callBridge("checkForUpdateNow"))
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalLinksOpenAViewIntentAndBlankOnesAreRefused() {
        host.start()
        // The surrounding spaces are trimmed before the VIEW intent is built. A blank URL returns
        // false and starts nothing, so exactly one intent is recorded.
        assertEquals(true, host.callBridge("openExternalUrl", " https://example.com/help "))
        assertEquals(false, host.callBridge("openExternalBrowser", "   "))

        val intent = host.startedIntents.single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/help", intent.dataString)
    }

    @Test
    fun twoFailedLoadsInARowRollBackToTheOtherBundle() {
        host.start()
        installBundle("2.0.0")
        val url = "http://app.niceapp/"
        // The loads go failed, succeeded, failed; the failures are not in a row, so 2.0.0 stays
        // active. offline is still true after the loop, so the next load is a second failure in a
        // row.
        for (offline in listOf(true, false, true)) {
            host.offline = offline
            host.load(url)
            host.settle()
        }
        assertEquals("2.0.0", host.activeVersion())

        host.load(url)
        host.settle()
        // That second failure in a row brings back the embedded bundle and shows the network
        // toast.
        assertEquals("1.0.1-build.1", host.activeVersion())
        assertTrue(host.report().contains("toast: 当前网络不可用"))
        host.offline = false
        assertTrue(host.load(url).body.contains("embedded bundle"))
    }

    @Test
    fun safeAreaInsetsArePushedIntoThePage() {
        host.start()
        host.insets(96)

        // The bottom inset reaches the page as a CSS variable with two decimals, and runtime info
        // reports the same 96.0.
        assertTrue(host.scripts.last().contains("root.style.setProperty('--native-safe-area-bottom', '96.00px')"))
        assertEquals(96.0, JSONObject(host.callBridge("getRuntimeInfo") as String).getDouble("safeAreaBottom"), 0.0)
    }

    @Test
    fun aBundleFolderThatCannotBeSetUpShowsTheFatalDialog() {
        // A plain file at the bundles path stops setup, so only the fatal dialog with its single
        // retry button appears and nothing is served. Once the file is deleted, tapping retry sets
        // up the embedded bundle.
        bundles.writeText("not a folder")
        host.start()

        val dialog = host.report().single { it.startsWith("dialog: ") }
        assertTrue(dialog, dialog.startsWith("dialog: 启动失败 | 本地资源初始化失败") && dialog.endsWith("| [重试]"))
        assertFalse(host.served.any())
        bundles.delete()
        host.tap("重试")
        assertEquals("1.0.1-build.1", host.activeVersion())
    }
}
