/*
 * The provider is read again on each request, so the folder can change between loads without a new
 * client. A mainFrameFailed flag links the load callbacks: onPageStarted clears it, and main-frame
 * errors set it before reporting. onPageFinished then reports success only if the flag is still
 * clear, so the callbacks must arrive in WebView order: started, then errors, then finished.
 */
package com.ralvivex.user.rust.app.web

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Serves http://app.niceapp/ from the active bundle folder and hands every other navigation,
 * page load and page error to MainActivity.
 */
class LocalSchemeWebViewClient(
    private val activeDirectoryProvider: () -> File,
    private val onPageLoaded: () -> Unit,
    private val onNetworkError: () -> Unit,
    private val onWebError: (String) -> Unit,
    private val onExternalIntent: (Uri) -> Boolean,
    private val bootstrapScript: String?,
) : WebViewClient() {
    companion object {
        private const val LOCAL_HOST = "app.niceapp"
        /**
         * Host lookup, connect and timeout codes go to onNetworkError. Any other main-frame error
         * code goes to onWebError with its description.
         */
        private val NETWORK_ERRORS = setOf(ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT)
        /**
         * Keys are compared after lowercasing the file extension with Locale.US, so "APP.JS"
         * matches "js". An extension not in the map is served as application/octet-stream.
         */
        private val MIME_TYPES = mapOf(
            "html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
            "css" to "text/css", "json" to "application/json", "map" to "application/json", "txt" to "text/plain",
            "wasm" to "application/wasm", "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp", "ico" to "image/x-icon",
            "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf",
        )
    }

    // Set by a main-frame error of the current load, so that its onPageFinished is not a success.
    private var mainFrameFailed = false

    /**
     * The host is compared ignoring case, but the scheme is not, so "http" and "https" match while
     * "HTTP" does not.
     */
    private fun isLocal(uri: Uri): Boolean =
        uri.host.equals(LOCAL_HOST, ignoreCase = true) && (uri.scheme == "http" || uri.scheme == "https")

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Null lets the WebView fetch the request itself, for example a CDN script.
        if (!isLocal(request.url)) return null
        // Examples: "/" and "" become "index.html", "/docs/" becomes "docs/index.html",
        // "/assets/app.js" becomes "assets/app.js". The query is not part of the path, so
        // "/?native_route=%2Fa" serves index.html.
        val path = request.url.path.orEmpty().trimStart('/').let { if (it.isEmpty() || it.endsWith("/")) "${it}index.html" else it }
        val file = File(activeDirectoryProvider(), path)
        // A missing file or a directory fails isFile. Either way it gets an empty 404 instead of
        // null, so the request never goes out to the network.
        if (!file.isFile) {
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        val mimeType = MIME_TYPES[file.extension.lowercase(Locale.US)] ?: "application/octet-stream"
        val encoding = if (mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("xml")) "utf-8" else null
        // This applies to any file named index.html, in any folder. The whole file is read into
        // memory, changed, and sent as UTF-8 bytes. A null or blank script leaves the file to
        // stream unchanged.
        if (file.name == "index.html" && !bootstrapScript.isNullOrBlank()) {
            return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(withBootstrap(file.readText()).toByteArray()))
        }
        return WebResourceResponse(mimeType, encoding, FileInputStream(file))
    }

    // The script goes first into <head>, before the page's own scripts, as document-start injection would run it.
    private fun withBootstrap(html: String): String {
        val tag = "<script>\n$bootstrapScript\n</script>"
        // If the page has no <head> tag, the script is put in front of the whole document.
        val headStart = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return tag + html
        // range.last is the index of the tag's closing '>'. For example, with
        // "<html><head><title>" the script lands right after "<head>".
        return html.substring(0, headStart.range.last + 1) + tag + html.substring(headStart.range.last + 1)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // False lets the WebView load local pages itself. Everything else, mailto: included, goes
        // to onExternalIntent, and returning true cancels the WebView's own navigation whatever
        // that callback returns.
        if (isLocal(request.url)) return false
        onExternalIntent(request.url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        mainFrameFailed = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (isLocal(Uri.parse(url)) && !mainFrameFailed) onPageLoaded()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources, such as an image or a script, never mark the page as failed.
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        if (error.errorCode in NETWORK_ERRORS) onNetworkError() else onWebError(error.description.toString())
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (!request.isForMainFrame) return
        mainFrameFailed = true
        // The message is the status code only, for example "HTTP 404".
        onWebError("HTTP ${errorResponse.statusCode}")
    }
}
