/*
 * Exercises HotUpdateManager against a MockWebServer. Each helper call enqueues exactly one
 * response and then calls the manager. setUp runs initialize first, so each test starts with the
 * embedded 1.0.1-build.1 installed and active. Results are read back from
 * filesDir/bundles/bundles.json: active_version, and a status for each entry in versions.
 */
package com.ralvivex.user.rust.app.hotupdate

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HotUpdateManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = HotUpdateManager(context)
    private val server = MockWebServer()
    private val bundles = File(context.filesDir, "bundles")

    @Before
    fun setUp() = runBlocking<Unit> {
        server.start()
        manager.initialize()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Entries are written in the order given, with their names exactly as given, so a name like
     * "../escape.html" goes in unchanged.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * The digest is lowercase hex, two digits per byte, 64 characters in all.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun install(version: String, zip: ByteArray, sha256: String = sha256(zip)) = runBlocking {
        // MockWebServer answers requests from its queue in order, whatever the path. "/bundle.zip"
        // only names the URL.
        server.enqueue(MockResponse().setBody(Buffer().write(zip)))
        manager.downloadAndInstall(server.url("/bundle.zip").toString(), sha256, version)
    }

    private fun manifest() = JSONObject(File(bundles, "bundles.json").readText())

    private fun status(version: String): String? {
        val versions = manifest().getJSONArray("versions")
        // The result is the status of the entry whose version matches, or null if the manifest has
        // no such entry.
        return (0 until versions.length()).map { versions.getJSONObject(it) }
            .firstOrNull { it.getString("version") == version }?.getString("status")
    }

    private fun check(body: String, code: Int = 200) = runBlocking {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        manager.checkForUpdate(server.url("/").toString(), "user-app", "android")
    }

    @Test
    fun checkForUpdateSendsTheQueryAndReadsAnAvailableBundle() {
        val result = check(
            """{"code":0,"data":{"has_update":true,"version":"2.0.0","download_url":"http://x/b.zip","sha256":"ab",
               "size_bytes":5,"force_update":true,"published_at":"2026-09-01T00:00:00.000Z"}}""",
        )

        val url = server.takeRequest().requestUrl!!
        assertEquals("/api/v1/app/version", url.encodedPath)
        assertEquals("user-app", url.queryParameter("app"))
        assertEquals("android", url.queryParameter("platform"))
        // The query carries the current bundle's version, the native version, its origin
        // "embedded", and its publish time.
        assertEquals("1.0.1-build.1", url.queryParameter("current"))
        assertEquals("1.0.1", url.queryParameter("native_version"))
        assertEquals("embedded", url.queryParameter("current_origin"))
        assertEquals("2026-08-01T00:00:00Z", url.queryParameter("current_published_at"))
        assertEquals(manager.persistentDeviceId(), url.queryParameter("device_id"))
        result as UpdateResult.Available
        assertEquals("2.0.0", result.version)
        // The body has force_update but no allow_downgrade or silent_update keys. The assertion
        // still expects allowDowngrade to be true and silentUpdate false.
        assertTrue(result.forceUpdate && result.allowDowngrade && !result.silentUpdate)
        // The ".000Z" sent by the server comes back with the milliseconds dropped, ending in "Z".
        assertEquals("2026-09-01T00:00:00Z", result.publishedAt)
    }

    @Test
    fun checkForUpdateGivesNoUpdateOrAStoreUpdate() {
        // A nonzero code, an HTTP 500 with an empty body, and has_update false all give NoUpdate.
        // force_store_update alone is enough for ForceStoreUpdate.
        assertEquals(UpdateResult.NoUpdate, check("""{"code":1,"message":"unknown app"}"""))
        assertEquals(UpdateResult.NoUpdate, check("", 500))
        assertEquals(UpdateResult.NoUpdate, check("""{"code":0,"data":{"has_update":false}}"""))
        assertEquals(UpdateResult.ForceStoreUpdate, check("""{"code":0,"data":{"force_store_update":true}}"""))
    }

    @Test
    fun downloadAndInstallActivatesTheBundleAndKeepsThePreviousOne() {
        install("2.0.0", zip("index.html" to "<script src=\"/assets/app.js\"></script>v2", "assets/app.js" to "x"))

        // The absolute "/assets/app.js" in index.html is rewritten to "./assets/app.js". The
        // previously active version is kept, with status "rollback".
        assertEquals("<script src=\"./assets/app.js\"></script>v2", File(bundles, "active/index.html").readText())
        assertEquals("2.0.0", manifest().getString("active_version"))
        assertEquals("rollback", status("1.0.1-build.1"))
        assertEquals("remote", manager.currentOrigin)
    }

    @Test
    fun aBundleWrappedInOneFolderIsFound() {
        // When the zip's only top folder is "dist", index.html is found one level down.
        install("2.0.0", zip("dist/index.html" to "wrapped"))

        assertEquals("wrapped", File(bundles, "active/index.html").readText())
    }

    @Test
    fun aBadChecksumOrAnEscapingEntryIsRefusedAndTheActiveBundleStays() {
        val good = zip("index.html" to "v2")
        // Two refusals are tested: a checksum of 64 zeros, and a zip with a "../" entry, refused
        // even though its index.html is valid. Both throw IOException and leave no trace in the
        // bundles.
        assertThrows(IOException::class.java) { install("2.0.0", good, sha256 = "00".repeat(32)) }
        val escaping = zip("../escape.html" to "x", "index.html" to "v3")
        assertThrows(IOException::class.java) { install("3.0.0", escaping) }

        assertTrue(File(bundles, "active/index.html").readText().contains("embedded bundle"))
        assertEquals("1.0.1-build.1", manifest().getString("active_version"))
        assertFalse(File(bundles, "versions/3.0.0").exists())
    }

    @Test
    fun pruningKeepsTheActiveTheEmbeddedAndTheNewestOther() {
        // The 5 ms sleeps give each install a different time. The kept set is 1.0.1-build.1
        // (embedded), 4.0.0 (active) and 3.0.0 (newest other). 2.0.0 loses both its folder and its
        // manifest entry.
        for (version in listOf("2.0.0", "3.0.0", "4.0.0")) {
            install(version, zip("index.html" to version))
            Thread.sleep(5)
        }

        assertEquals(setOf("1.0.1-build.1", "3.0.0", "4.0.0"), File(bundles, "versions").list()!!.toSet())
        assertEquals(null, status("2.0.0"))
    }

    @Test
    fun rollbackWithNoOtherVersionThrows() {
        // With only the embedded version installed, there is nothing to roll back to.
        assertThrows(IOException::class.java) { runBlocking { manager.rollback() } }
        assertEquals("1.0.1-build.1", manifest().getString("active_version"))
    }
}
