/*
 * Calls LocalSchemeWebViewClient's callbacks directly, in the order a WebView would, and checks
 * the served responses and the exact event list. The client's callbacks do nothing but record text
 * into events. The bundle folder is written under filesDir when the test instance is made, and
 * AppHost only supplies requests and errors.
 */
package com.ralvivex.user.rust.app.web

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralvivex.user.rust.app.AppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalSchemeWebViewClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bundle = File(context.filesDir, "bundle").apply {
        File(this, "assets").mkdirs()
        File(this, "index.html").writeText("<html><head><title>t</title></head></html>")
        File(this, "assets/app.wasm").writeText("w")
    }
    private val events = mutableListOf<String>()
    private val client = LocalSchemeWebViewClient(
        activeDirectoryProvider = { bundle },
        onPageLoaded = { events += "loaded" },
        onNetworkError = { events += "network" },
        onWebError = { events += "error $it" },
        onExternalIntent = { events += "external $it"; true },
        bootstrapScript = "window.boot = 1;",
    )
    private val view = WebView(context)
    private val host = AppHost()

    /**
     * Only shouldInterceptRequest runs here, with no page callbacks, so serving alone records no
     * events.
     */
    private fun serve(url: String) = client.shouldInterceptRequest(view, host.request(url))

    @Test
    fun servesTheActiveFolderWithTheBootstrapScriptFirst() {
        // The query is ignored, so index.html is served, with the script placed right after <head>
        // and before the title.
        val index = serve("http://app.niceapp/?native_route=%2Fa")!!
        assertEquals("text/html", index.mimeType)
        assertEquals("<html><head><script>\nwindow.boot = 1;\n</script><title>t</title></head></html>",
            index.data.readBytes().toString(Charsets.UTF_8))
        assertEquals("application/wasm", serve("http://app.niceapp/assets/app.wasm")!!.mimeType)
        // A host other than app.niceapp gets null, which leaves the request to the WebView.
        assertNull(serve("https://cdn.example/lib.js"))
    }

    @Test
    fun aMissingPageIsAWebErrorAndNoSuccess() {
        val url = "http://app.niceapp/missing.html"
        client.onPageStarted(view, url, null)
        val response = serve(url)!!
        assertEquals(404, response.statusCode)
        // The 404 response is passed to onReceivedHttpError between started and finished, as a
        // WebView would. Only the error event appears, with no "loaded".
        client.onReceivedHttpError(view, host.request(url), response)
        client.onPageFinished(view, url)

        assertEquals(listOf("error HTTP 404"), events)
    }

    @Test
    fun mainFrameErrorsAreSortedIntoNetworkAndPageErrors() {
        val url = "http://app.niceapp/"
        // The subframe connect error is dropped. The timeout counts as a network error, and the
        // unsafe-resource error is a page error carrying its description.
        client.onReceivedError(view, host.request(url, mainFrame = false), host.error(WebViewClient.ERROR_CONNECT, "sub"))
        client.onReceivedError(view, host.request(url), host.error(WebViewClient.ERROR_TIMEOUT, "timeout"))
        client.onReceivedError(view, host.request(url), host.error(WebViewClient.ERROR_UNSAFE_RESOURCE, "unsafe"))
        // The new onPageStarted clears the flag those errors set, so this finish reports "loaded".
        client.onPageStarted(view, url, null)
        client.onPageFinished(view, url)

        assertEquals(listOf("network", "error unsafe", "loaded"), events)
    }

    @Test
    fun onlyNavigationsWithinTheAppStay() {
        assertFalse(client.shouldOverrideUrlLoading(view, host.request("http://app.niceapp/orders")))
        assertTrue(client.shouldOverrideUrlLoading(view, host.request("https://example.com/")))
        // A mailto: link goes out as well, and it is recorded exactly as given.
        assertTrue(client.shouldOverrideUrlLoading(view, host.request("mailto:a@b.c")))

        assertEquals(listOf("external https://example.com/", "external mailto:a@b.c"), events)
    }
}
