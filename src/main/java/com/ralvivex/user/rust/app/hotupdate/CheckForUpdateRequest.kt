/*
 * Asks the update server whether a newer bundle exists for this app and turns the JSON reply into
 * an UpdateResult. The request sends the current bundle version (embeddedVersion() when none is
 * set), the native version, the device id and the origin, plus the published time when it is
 * known. A bad base URL, an HTTP error, a non-zero business code, missing fields and caught
 * exceptions all end in NoUpdate, so a failed check looks the same as having no update.
 */
package com.ralvivex.user.rust.app.hotupdate

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

internal suspend fun HotUpdateManager.checkForUpdateRequest(
    apiBaseUrl: String, appName: String, platform: String
): UpdateResult {
    // Trailing slashes are stripped so the path join does not double them, e.g. " host/ " becomes
    // "host"; a blank base turns the check off.
    val normalizedBaseUrl = apiBaseUrl.trim().trimEnd('/')
    if (normalizedBaseUrl.isEmpty()) return UpdateResult.NoUpdate

    val endpoint = "$normalizedBaseUrl/api/v1/app/version"
    // toHttpUrlOrNull yields null for anything that is not a valid http or https URL, which also
    // ends the check quietly.
    val baseUrl = endpoint.toHttpUrlOrNull() ?: return UpdateResult.NoUpdate
    val urlBuilder = baseUrl.newBuilder()
    val currentVer = currentVersion ?: embeddedVersion()
    // Read once into a local so the blank check and the query value use the same snapshot.
    val currentPublishedAt = this.currentPublishedAt

    urlBuilder.addQueryParameter("app", appName)
    urlBuilder.addQueryParameter("platform", platform)
    urlBuilder.addQueryParameter("current", currentVer)
    urlBuilder.addQueryParameter("native_version", nativeVersion())
    urlBuilder.addQueryParameter("device_id", persistentDeviceId())
    urlBuilder.addQueryParameter("current_origin", currentOrigin)
    if (!currentPublishedAt.isNullOrBlank()) {
        urlBuilder.addQueryParameter("current_published_at", currentPublishedAt)
    }

    val request = Request.Builder().url(urlBuilder.build()).get().build()

    return runCatching {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w("HotUpdateManager", "更新接口请求失败: HTTP ${response.code}")
                // This return leaves the whole function from inside use, which still closes the
                // response, and skips getOrElse.
                return UpdateResult.NoUpdate
            }
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) return UpdateResult.NoUpdate

            val json = JSONObject(body)
            // A reply without a code field gets -1 and is treated as a failure.
            val code = json.optInt("code", -1)
            if (code != 0) {
                Log.w("HotUpdateManager", "更新接口业务失败: ${json.optString("message", "未知错误")}")
                return UpdateResult.NoUpdate
            }

            val data = json.optJSONObject("data") ?: return UpdateResult.NoUpdate
            // Checked before has_update, so a forced store update wins even when has_update is
            // false.
            if (data.optBoolean("force_store_update", false)) return UpdateResult.ForceStoreUpdate

            if (!data.optBoolean("has_update", false)) return UpdateResult.NoUpdate

            val version = data.optString("version").trim()
            val downloadUrl = data.optString("download_url").trim()
            val sha256 = data.optString("sha256").trim()
            // A reply that claims an update but lacks any of these three values is ignored.
            if (version.isEmpty() || downloadUrl.isEmpty() || sha256.isEmpty()) {
                return UpdateResult.NoUpdate
            }

            val sizeBytes = data.optLong("size_bytes", 0L)
            val forceUpdate = data.optBoolean("force_update", false)
            val silentUpdate = data.optBoolean("silent_update", false)
            val sourceFilename = data.optString("source_filename").trim().ifBlank { null }
            val publishedAt = normalizePublishedAt(data.optString("published_at").trim().ifBlank { null })
            // The defaults chain: if the server sends only force_update=true, allowDowngrade
            // becomes true and forceDowngrade inherits it, so it is also true.
            val allowDowngrade = data.optBoolean("allow_downgrade", forceUpdate)
            val isDowngrade = data.optBoolean("is_downgrade", false)
            val forceDowngrade = data.optBoolean("force_downgrade", allowDowngrade)
            val allowEmbeddedOverride = data.optBoolean("allow_embedded_override", false)

            UpdateResult.Available(
                version = version,
                downloadUrl = downloadUrl,
                sha256 = sha256,
                sizeBytes = sizeBytes,
                forceUpdate = forceUpdate,
                silentUpdate = silentUpdate,
                sourceFilename = sourceFilename,
                publishedAt = publishedAt,
                allowDowngrade = allowDowngrade,
                isDowngrade = isDowngrade,
                forceDowngrade = forceDowngrade,
                allowEmbeddedOverride = allowEmbeddedOverride
            )
        }
    }.getOrElse { error ->
        Log.e("HotUpdateManager", "检查更新失败", error)
        UpdateResult.NoUpdate
    }
}
