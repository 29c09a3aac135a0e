/*
 * Downloads an update archive into memory and passes it with the expected hash to verifySha256
 * before anything is written to disk. It then unpacks the archive in a private cache folder and
 * installs it only if an index.html sits at the bundle root. Errors are thrown to the caller
 * rather than turned into a result, and the temporary folder is removed whatever happens.
 */
package com.ralvivex.user.rust.app.hotupdate

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

internal suspend fun HotUpdateManager.downloadAndInstallBundle(
    downloadUrl: String, expectedSha256: String, version: String, sourceFilename: String?, publishedAt: String?
) {
    // A random folder name keeps parallel downloads from sharing files.
    val tempDir = File(context.cacheDir, "hot-update-${UUID.randomUUID()}")
    try {
        val parsedUrl = requireNotNull(downloadUrl.toHttpUrlOrNull()) { "无效下载地址: $downloadUrl" }
        val request = Request.Builder().url(parsedUrl).get().build()
        val bytes = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("更新包下载失败: HTTP ${response.code}")
            response.body?.bytes() ?: throw IOException("更新包为空")
        }

        verifySha256(bytes, expectedSha256)

        val archiveFile = File(tempDir, "update.bundle")
        val extractDir = File(tempDir, "extracted")
        tempDir.mkdirs()

        FileOutputStream(archiveFile).use { it.write(bytes) }
        unzipArchive(archiveFile, extractDir)

        val bundleRoot = locateBundleRoot(extractDir)
        if (!File(bundleRoot, "index.html").exists()) {
            throw IOException("更新包缺少 index.html")
        }

        // Installation runs under ioMutex so it cannot interleave with other work that holds that
        // lock.
        ioMutex.withLock {
            installExtractedBundle(bundleRoot, version, sourceFilename, publishedAt)
        }
    } finally {
        tempDir.deleteRecursively()
    }
}
