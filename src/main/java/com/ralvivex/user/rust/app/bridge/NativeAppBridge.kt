/*
 * Exposes runtime details, a push token, a manual update check and external-link opening to web
 * page script through methods marked for JavaScript access. Each call reads fresh values from the
 * provider functions passed to the constructor, so the bridge itself holds no state. The
 * update-check and link-opening callbacks are optional and nullable.
 */
package com.ralvivex.user.rust.app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 前端注入式 Native Bridge
 * 构造：四个回调;runtime 信息、push notification 标识、手动检查更新、打开外部链接
 */
class NativeAppBridge(
    private val runtimeInfoProvider: () -> RuntimeInfo,
    private val pushTokenProvider: () -> String = { "" },
    private val manualCheckDispatcher: (() -> Unit)? = null,
    private val externalUrlOpener: ((String) -> Boolean)? = null
) {

    companion object {
        private const val TAG = "NiceAppBridge"
    }

    @JavascriptInterface
    fun getRuntimeInfo(): String {
        // Builds a JSON string from a single provider snapshot, so all fields in one result come
        // from the same RuntimeInfo.
        val info = runtimeInfoProvider()
        return JSONObject(
            mapOf(
                "platform" to info.platform,
                "runtime" to info.runtime,
                "appVersion" to info.appVersion,
                "appBuild" to info.appBuild,
                "bundleVersion" to info.bundleVersion,
                "apiBaseUrl" to info.apiBaseUrl,
                "safeAreaTop" to info.safeAreaTop,
                "safeAreaBottom" to info.safeAreaBottom,
                "supportsHotUpdate" to info.supportsHotUpdate,
                "canCheckUpdate" to info.canCheckUpdate
            )
        ).toString()
    }

    // Each getter calls the provider again, so two calls can see different values; nullable
    // strings come back as an empty string.
    @JavascriptInterface
    fun getPlatform(): String = runtimeInfoProvider().platform

    @JavascriptInterface
    fun getAppVersion(): String = runtimeInfoProvider().appVersion.orEmpty()

    @JavascriptInterface
    fun getAppBuild(): String = runtimeInfoProvider().appBuild.orEmpty()

    @JavascriptInterface
    fun getBundleVersion(): String = runtimeInfoProvider().bundleVersion.orEmpty()

    @JavascriptInterface
    fun supportsHotUpdate(): Boolean = runtimeInfoProvider().supportsHotUpdate

    @JavascriptInterface
    fun canCheckUpdate(): Boolean = runtimeInfoProvider().canCheckUpdate

    @JavascriptInterface
    fun checkForUpdateNow(): Boolean {
        // Returns true whether or not a dispatcher was supplied.
        manualCheckDispatcher?.invoke()
        return true
    }

    @JavascriptInterface
    fun getPushToken(): String {
        return pushTokenProvider()
    }

    @JavascriptInterface
    fun getNotificationId(): String {
        // Returns the same value as getPushToken; with the default provider both give an empty
        // string.
        return pushTokenProvider()
    }

    @JavascriptInterface
    fun openExternalUrl(url: String): Boolean {
        // Trimming first means a whitespace-only URL counts as empty; with no opener supplied the
        // result is false.
        val normalizedUrl = url.trim()
        if (normalizedUrl.isEmpty()) {
            Log.w(TAG, "openExternalUrl 收到空地址")
            return false
        }
        Log.i(TAG, "openExternalUrl 调用，url=$normalizedUrl")
        val success = externalUrlOpener?.invoke(normalizedUrl) ?: false
        Log.i(TAG, "openExternalUrl 结果，success=$success url=$normalizedUrl")
        return success
    }

    @JavascriptInterface
    fun openExternalBrowser(url: String): Boolean {
        // Same check, logging and result as openExternalUrl.
        return openExternalUrl(url)
    }
}
