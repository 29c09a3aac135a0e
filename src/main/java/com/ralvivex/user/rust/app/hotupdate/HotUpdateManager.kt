/*
 * Manages web bundles that an Android app serves from local storage: a copy shipped in the APK
 * assets under "embedded", plus downloaded bundles, each kept in bundles/versions/<version> with
 * one copy mirrored into bundles/active. A JSON manifest, bundles.json, records the active
 * version, the embedded version, how many versions to keep, and for each version its status,
 * install time, launch and fail counts and publication time. Call initialize first: on first run
 * it builds the tree from the assets, and on later runs it reconciles the tree with the current
 * APK. Installs, launch reports and rollbacks then rewrite the files and the manifest, and ioMutex
 * serializes the suspend entry points that take it.
 */
package com.ralvivex.user.rust.app.hotupdate

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cached manifest: every read goes back to bundles.json, so that file is the only record
 * of state between calls.
 */
class HotUpdateManager(internal val context: Context) {
    companion object {
        private const val TAG = "HotUpdateManager"
        /**
         * Upper bound on kept versions written into a fresh manifest. It counts the active and
         * embedded versions, so with 3 only one other version survives pruning when those two
         * differ.
         */
        private const val DEFAULT_MAX_KEEP = 3
        private const val KEY_DEVICE_ID = "device.id"
        /**
         * Metadata file looked for at a bundle's root, both in version directories and in the
         * assets' embedded folder; its source_timestamp and source_filename drive the publish-time
         * comparisons.
         */
        private const val BUNDLE_META_FILE_NAME = "niceapp_bundle_meta.json"
    }

    /**
     * Held by initialize, recordLaunchSuccess, recordLaunchFailure and rollback around their file
     * and manifest work. The kotlinx Mutex is not reentrant, so code already inside the lock must
     * call helpers such as rollbackLocked rather than these public methods.
     */
    internal val ioMutex = Mutex()
    /**
     * One OkHttpClient per manager instance, so its connection pool is shared by every call made
     * through it.
     */
    internal val httpClient = OkHttpClient()

    /**
     * Layout under filesDir/bundles: bundles.json, active/ (the served copy), versions/<version>/,
     * and short-lived active_new/ and tmp-<uuid>/ directories during copies.
     */
    private val bundlesRoot = File(context.filesDir, "bundles")
    private val bundlesJsonFile = File(bundlesRoot, "bundles.json")
    private val activeDir = File(bundlesRoot, "active")
    private val versionsDir = File(bundlesRoot, "versions")

    /**
     * Returns the served directory whether or not it exists yet; it is only filled after
     * initialize or an install.
     */
    fun activeDirectory(): File = activeDir

    /**
     * Null when bundles.json is missing or unreadable, since the load failure is swallowed.
     */
    val currentVersion: String? get() = runCatching { loadManifest() }.getOrNull()?.activeVersion

    /**
     * Prefers the source_timestamp in active/'s meta file, then a timestamp found in the source
     * filename, then the record's stored publishedAt or installedAt. Without a manifest, only the
     * meta timestamp is tried.
     */
    val currentPublishedAt: String? get() {
        val manifest = runCatching { loadManifest() }.getOrNull()
        if (manifest == null) {
            val activeMeta = loadBundleMeta(activeDir)
            return resolvePublishedAt(
                activeMeta?.sourceTimestamp,
                sourceFilename = null,
                installedAt = null
            )
        }

        // Null when the active version has no record; in that case only the meta file's values are
        // used.
        val currentRecord = manifest.versions.firstOrNull { it.version == manifest.activeVersion }
        val activeMeta = loadBundleMeta(activeDir)
        return resolvePublishedAt(
            activeMeta?.sourceTimestamp,
            sourceFilename = currentRecord?.sourceFilename ?: activeMeta?.sourceFilename,
            installedAt = currentRecord?.publishedAt ?: currentRecord?.installedAt
        )
    }

    /**
     * Reports "embedded" both when no manifest can be read and when the active version equals the
     * embedded one; any other active version counts as "remote".
     */
    val currentOrigin: String get() {
        val manifest = runCatching { loadManifest() }.getOrNull() ?: return "embedded"
        return if (manifest.activeVersion == manifest.embeddedVersion) "embedded" else "remote"
    }

    /**
     * Combines the APK version name and long version code: name 2.1.0 and code 57 give
     * 2.1.0-build.57. A new version code therefore changes the embedded version even when the name
     * stays the same.
     */
    fun embeddedVersion(): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${info.versionName ?: "1.0.0"}-build.${info.longVersionCode}"
    }

    fun nativeVersion(): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionName ?: "1.0.0"
    }

    /**
     * Generates a random UUID on the first call and stores it in the hot_update preferences.
     * apply() writes to disk asynchronously, but later reads from the same preferences already see
     * the value.
     */
    fun persistentDeviceId(): String {
        val prefs = context.getSharedPreferences("hot_update", Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, created).apply()
        return created
    }

    /**
     * On first launch (no bundles.json) this copies the embedded assets and writes a fresh
     * manifest. On later launches it reconciles the stored state with the current APK and reruns
     * the path fixes on active/. Errors, such as assets that lack index.html, propagate to the
     * caller.
     */
    suspend fun initialize() = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            ensureBaseDirectories()
            if (!bundlesJsonFile.exists()) {
                bootstrapFromEmbedded()
                Log.i(TAG, "热更新初始化完成")
            } else {
                reconcileBundlesStateWithEmbedded()
                normalizeIndexHtmlPathsIfNeeded(activeDir)
                normalizeAssetsJsPathsIfNeeded(activeDir)
            }
        }
    }

    /**
     * Runs checkForUpdateRequest on the IO dispatcher and returns its UpdateResult.
     */
    suspend fun checkForUpdate(
        apiBaseUrl: String,
        appName: String,
        platform: String
    ): UpdateResult = withContext(Dispatchers.IO) {
        return@withContext checkForUpdateRequest(apiBaseUrl, appName, platform)
    }

    /**
     * Runs downloadAndInstallBundle on the IO dispatcher, passing all five arguments through
     * unchanged.
     */
    suspend fun downloadAndInstall(
        downloadUrl: String,
        expectedSha256: String,
        version: String,
        sourceFilename: String? = null,
        publishedAt: String? = null
    ) = withContext(Dispatchers.IO) {
        downloadAndInstallBundle(
            downloadUrl,
            expectedSha256,
            version,
            sourceFilename,
            publishedAt
        )
    }

    /**
     * Counts a successful launch of the active version and resets its failCount to 0, so the fail
     * counter only tracks failures since the last success. Does nothing if the manifest cannot be
     * read or has no record for the active version.
     */
    suspend fun recordLaunchSuccess() = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val manifest = runCatching { loadManifest() }.getOrNull() ?: return@withContext
            val index = manifest.versions.indexOfFirst { it.version == manifest.activeVersion }
            if (index >= 0) {
                val target = manifest.versions[index]
                manifest.versions[index] = target.copy(launchCount = target.launchCount + 1, failCount = 0)
                saveManifest(manifest)
            }
        }
    }

    /**
     * Two failures since the last success (failCount reaching 2) trigger an automatic rollback
     * while the lock is still held. A rollback error is only logged, and the raised failCount has
     * already been saved by then.
     */
    suspend fun recordLaunchFailure() = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val manifest = runCatching { loadManifest() }.getOrNull() ?: return@withContext
            val index = manifest.versions.indexOfFirst { it.version == manifest.activeVersion }
            if (index < 0) return@withContext
            val target = manifest.versions[index]
            val updated = target.copy(failCount = target.failCount + 1)
            manifest.versions[index] = updated
            saveManifest(manifest)
            if (updated.failCount >= 2) {
                // Calls rollbackLocked rather than rollback, because rollback would try to take
                // ioMutex again and suspend forever on the non-reentrant lock.
                runCatching {
                    rollbackLocked()
                }.onFailure {
                    Log.e(TAG, "自动回滚失败", it)
                }
            }
        }
    }

    /**
     * Throws IOException when no other version with a directory on disk exists.
     */
    suspend fun rollback() = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            rollbackLocked()
        }
    }

    private fun ensureBaseDirectories() {
        bundlesRoot.mkdirs()
        versionsDir.mkdirs()
    }

    /**
     * Runs on every launch after the first. It makes versions/<embedded> match the APK assets and
     * ensures the manifest has a record for the embedded version. It switches active/ back to the
     * embedded bundle when active/ is broken, when the APK version changed, or when the embedded
     * bundle was published later than the active one. The manifest is pruned and saved only if
     * something changed.
     */
    private fun reconcileBundlesStateWithEmbedded() {
        val embedded = embeddedVersion()
        val manifest = loadManifestOrDefault()
        // True after the APK is upgraded or downgraded, because the stored embedded version string
        // no longer matches.
        val embeddedChanged = manifest.embeddedVersion != embedded

        val embeddedDir = File(versionsDir, embedded)
        val embeddedMetaFromAssets = loadBundleMetaFromAssets()
        val embeddedSourceFilename = normalizeSourceFilename(embeddedMetaFromAssets?.sourceFilename)
        val embeddedPublishedAt = resolvePublishedAt(
            embeddedMetaFromAssets?.sourceTimestamp,
            embeddedSourceFilename,
            installedAt = null
        )
        val embeddedExists = File(embeddedDir, "index.html").exists()

        val currentEmbeddedMeta = loadBundleMeta(embeddedDir)
        val currentEmbeddedSourceFilename = normalizeSourceFilename(currentEmbeddedMeta?.sourceFilename)
        val currentEmbeddedPublishedAt = resolvePublishedAt(
            currentEmbeddedMeta?.sourceTimestamp,
            currentEmbeddedSourceFilename,
            installedAt = null
        )

        // Recopies in three cases: the directory lacks index.html, the assets' publish time is
        // strictly later than the copy's, or the assets name a different non-blank source file.
        // isPublishedAtNewer returns false if either time is missing, so in that case timestamps
        // alone never force a copy.
        val needCopyEmbeddedVersion = !embeddedExists ||
            isPublishedAtNewer(embeddedPublishedAt, currentEmbeddedPublishedAt) ||
            (!embeddedSourceFilename.isNullOrBlank() && embeddedSourceFilename != currentEmbeddedSourceFilename)

        if (needCopyEmbeddedVersion) {
            // Deleting first removes any files that the new asset set no longer contains.
            embeddedDir.deleteRecursively()
            embeddedDir.mkdirs()
            copyAssetDirectory("embedded", embeddedDir)
            if (!File(embeddedDir, "index.html").exists()) {
                throw IOException("应用内置资源缺少 index.html")
            }
            normalizeIndexHtmlPathsIfNeeded(embeddedDir)
            normalizeAssetsJsPathsIfNeeded(embeddedDir)
            Log.i(TAG, "已同步内置资源到版本目录: $embedded")
        }

        // Prefers the meta file now present in the version directory, falling back to the one read
        // from the assets.
        val embeddedMeta = loadBundleMeta(embeddedDir) ?: embeddedMetaFromAssets
        val resolvedEmbeddedSourceFilename = normalizeSourceFilename(embeddedMeta?.sourceFilename)
        var embeddedIndex = manifest.versions.indexOfFirst { it.version == embedded }

        var changed = embeddedChanged
        // A newly added record starts as inactive; it only becomes active if the activation check
        // below passes.
        if (embeddedIndex < 0) {
            manifest.versions.add(
                BundleRecord(
                    version = embedded,
                    status = "inactive",
                    installedAt = Instant.now().toString(),
                    launchCount = 0,
                    failCount = 0,
                    sourceFilename = resolvedEmbeddedSourceFilename,
                    publishedAt = resolvePublishedAt(
                        embeddedMeta?.sourceTimestamp,
                        resolvedEmbeddedSourceFilename,
                        Instant.now().toString()
                    )
                )
            )
            embeddedIndex = manifest.versions.lastIndex
            changed = true
        } else {
            val existing = manifest.versions[embeddedIndex]
            val resolvedEmbeddedPublishedAt = resolvePublishedAt(
                embeddedMeta?.sourceTimestamp,
                resolvedEmbeddedSourceFilename,
                existing.installedAt
            )
            if (
                existing.sourceFilename != resolvedEmbeddedSourceFilename ||
                existing.publishedAt != resolvedEmbeddedPublishedAt
            ) {
                manifest.versions[embeddedIndex] = existing.copy(
                    sourceFilename = resolvedEmbeddedSourceFilename,
                    publishedAt = resolvedEmbeddedPublishedAt
                )
                changed = true
            }
        }

        val currentActive = manifest.versions.firstOrNull { it.version == manifest.activeVersion }
        val activeMeta = loadBundleMeta(activeDir)
        val activeDirectoryForManifest = File(versionsDir, manifest.activeVersion)
        val activeDirectoryHasIndex = activeDirectoryForManifest.resolve("index.html").exists()
        // Both the served copy and the manifest's own version directory must contain index.html;
        // if either lacks it, the active state counts as broken.
        val activeDirMissing = !File(activeDir, "index.html").exists() || !activeDirectoryHasIndex

        val embeddedActivePublishedAt = resolvePublishedAt(
            embeddedMeta?.sourceTimestamp,
            resolvedEmbeddedSourceFilename,
            installedAt = manifest.versions[embeddedIndex].installedAt
        )
        // The active record's installedAt is only the last fallback, after the active meta
        // timestamp and a timestamp parsed from the filename.
        val activePublishedAt = resolvePublishedAt(
            activeMeta?.sourceTimestamp,
            currentActive?.sourceFilename ?: activeMeta?.sourceFilename,
            currentActive?.installedAt
        )

        // An APK version change alone activates the embedded bundle, even when a newer downloaded
        // version was active.
        val shouldActivateEmbedded = activeDirMissing ||
            embeddedChanged ||
            isPublishedAtNewer(embeddedActivePublishedAt, activePublishedAt)

        if (shouldActivateEmbedded) {
            promoteToActive(embeddedDir)
            // Every other record is marked inactive, including any previously active downloaded
            // version.
            manifest.versions = manifest.versions.map {
                if (it.version == embedded) {
                    it.copy(
                        status = "active",
                        failCount = 0,
                        sourceFilename = resolvedEmbeddedSourceFilename,
                        publishedAt = embeddedActivePublishedAt
                    )
                } else {
                    it.copy(status = "inactive")
                }
            }.toMutableList()
            manifest.activeVersion = embedded
            changed = true
            Log.i(TAG, "启动时切换到内置版本: $embedded")
        }

        // Updated every time, but written to disk only when changed is true; embeddedChanged
        // already sets changed whenever this value differs.
        manifest.embeddedVersion = embedded
        if (changed) {
            pruneBundles(manifest)
            saveManifest(manifest)
        }
    }

    /**
     * Discards any leftover versions/<embedded> directory, copies the assets into it, fixes paths,
     * mirrors it to active/ and writes a manifest with that single active record. The manifest is
     * written last, so if an earlier step fails, no bundles.json exists and the next initialize
     * bootstraps again.
     */
    private fun bootstrapFromEmbedded() {
        val embedded = embeddedVersion()
        val target = File(versionsDir, embedded)
        target.deleteRecursively()
        target.mkdirs()
        copyAssetDirectory("embedded", target)
        if (!File(target, "index.html").exists()) {
            throw IOException("应用内置资源缺少 index.html")
        }
        normalizeIndexHtmlPathsIfNeeded(target)
        normalizeAssetsJsPathsIfNeeded(target)
        promoteToActive(target)
        val meta = loadBundleMeta(target)
        val sourceFilename = normalizeSourceFilename(meta?.sourceFilename)

        val now = Instant.now().toString()
        val initialManifest = BundlesManifest(
            activeVersion = embedded,
            embeddedVersion = embedded,
            maxKeep = DEFAULT_MAX_KEEP,
            versions = mutableListOf(
                BundleRecord(
                    version = embedded,
                    status = "active",
                    installedAt = now,
                    launchCount = 0,
                    failCount = 0,
                    sourceFilename = sourceFilename,
                    publishedAt = resolvePublishedAt(
                        meta?.sourceTimestamp,
                        sourceFilename,
                        now
                    )
                )
            )
        )
        saveManifest(initialManifest)
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an empty listing is treated as
     * a file and copied byte for byte. For example, "embedded" recurses into "embedded/js", which
     * recurses into "embedded/js/app.js" and copies it to targetDir/js/app.js.
     */
    private fun copyAssetDirectory(assetPath: String, targetDir: File) {
        val entries = context.assets.list(assetPath) ?: emptyArray()
        if (entries.isEmpty()) {
            targetDir.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(targetDir).use { output ->
                    input.copyTo(output)
                }
            }
            return
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        entries.forEach { entry ->
            val childAssetPath = if (assetPath.isEmpty()) entry else "$assetPath/$entry"
            val childTarget = File(targetDir, entry)
            copyAssetDirectory(childAssetPath, childTarget)
        }
    }

    /**
     * Entries are written in stream order, and a file entry overwrites any existing file at the
     * same path. Parent directories are created as needed, since an archive may omit directory
     * entries.
     */
    internal fun unzipArchive(archiveFile: File, outputDir: File) {
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val outputRootPath = outputDir.canonicalPath
        ZipInputStream(FileInputStream(archiveFile)).use { zipStream ->
            var entry: ZipEntry?
            while (zipStream.nextEntry.also { entry = it } != null) {
                val safeEntry = requireNotNull(entry)
                val outFile = File(outputDir, safeEntry.name)
                // Reject entries that would be written outside the output directory
                val outPath = outFile.canonicalPath
                // Appending the separator stops a sibling such as /data/out2 from passing as
                // inside /data/out; an entry that resolves to the root itself is allowed.
                if (outPath != outputRootPath && !outPath.startsWith(outputRootPath + File.separator)) {
                    throw IOException("更新包包含非法路径: ${safeEntry.name}")
                }
                if (safeEntry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        zipStream.copyTo(fos)
                    }
                }
                zipStream.closeEntry()
            }
        }
    }

    /**
     * Accepts bundles zipped with or without a wrapping folder. It returns the extraction
     * directory itself when that directory has index.html, else the folder of the first index.html
     * met in a top-down walk, and throws IOException if there is none.
     */
    internal fun locateBundleRoot(extractedDir: File): File {
        if (File(extractedDir, "index.html").exists()) {
            return extractedDir
        }
        val found = extractedDir.walkTopDown().firstOrNull { file ->
            file.isFile && file.name == "index.html"
        } ?: throw IOException("更新包中未找到 index.html")
        return found.parentFile ?: extractedDir
    }

    /**
     * Hashes the whole byte array in memory and compares the 64-character lowercase hex against
     * the expected value, after trimming it and ignoring case; on a mismatch it throws IOException
     * naming both values.
     */
    internal fun verifySha256(data: ByteArray, expectedSha256: String) {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val hex = digest.joinToString("") { "%02x".format(it) }
        if (!hex.equals(expectedSha256.trim(), ignoreCase = true)) {
            throw IOException("SHA256 校验失败，期望 $expectedSha256，实际 $hex")
        }
    }

    /**
     * Copies an unpacked bundle into versions/<version>, replacing any directory of that name,
     * fixes its paths and makes it the served copy before touching the manifest. The previously
     * active version is then marked "rollback", and the target record is either reset (launch and
     * fail counts 0, new installedAt) or added; finally the manifest is pruned and saved.
     */
    internal fun installExtractedBundle(
        payloadRoot: File,
        version: String,
        sourceFilename: String?,
        publishedAt: String?
    ) {
        val targetDir = File(versionsDir, version)
        copyDirectoryAtomically(payloadRoot, targetDir)
        normalizeIndexHtmlPathsIfNeeded(targetDir)
        normalizeAssetsJsPathsIfNeeded(targetDir)
        promoteToActive(targetDir)

        val installedAt = Instant.now().toString()
        val targetMeta = loadBundleMeta(targetDir)
        val resolvedSourceFilename = normalizeSourceFilename(sourceFilename)
            ?: normalizeSourceFilename(targetMeta?.sourceFilename)
        // An explicit publishedAt wins when it parses as an Instant. Otherwise the order is the
        // bundle meta timestamp, then a filename timestamp, then installedAt. The result is never
        // null, because installedAt always holds a valid Instant string.
        val resolvedPublishedAt = normalizePublishedAt(publishedAt)
            ?: resolvePublishedAt(
                sourceTimestamp = targetMeta?.sourceTimestamp,
                sourceFilename = resolvedSourceFilename,
                installedAt = installedAt
            )

        val manifest = loadManifestOrDefault()
        val updatedRecords = manifest.versions.map {
            // If version is already the active one, this marks it "rollback" and the step below
            // immediately sets it back to "active".
            if (it.version == manifest.activeVersion) {
                it.copy(status = "rollback")
            } else {
                it
            }
        }.toMutableList()
        val targetIndex = updatedRecords.indexOfFirst { it.version == version }
        if (targetIndex >= 0) {
            updatedRecords[targetIndex] = updatedRecords[targetIndex].copy(
                status = "active",
                installedAt = installedAt,
                launchCount = 0,
                failCount = 0,
                sourceFilename = resolvedSourceFilename,
                publishedAt = resolvedPublishedAt
            )
        } else {
            updatedRecords.add(
                BundleRecord(
                    version = version,
                    status = "active",
                    installedAt = installedAt,
                    launchCount = 0,
                    failCount = 0,
                    sourceFilename = resolvedSourceFilename,
                    publishedAt = resolvedPublishedAt
                )
            )
        }

        val updatedManifest = manifest.copy(
            activeVersion = version,
            versions = updatedRecords
        )
        pruneBundles(updatedManifest)
        saveManifest(updatedManifest)
    }

    /**
     * Picks the most recently installed non-active version whose directory still exists; an
     * unparseable installedAt sorts as oldest. It serves that version, marks the old active
     * version "rollback" and the candidate "active" with failCount 0. Records are not pruned here.
     */
    private fun rollbackLocked() {
        val manifest = loadManifestOrDefault()
        val candidate = manifest.versions
            .filter { it.version != manifest.activeVersion }
            .sortedByDescending { parseInstant(it.installedAt) }
            .firstOrNull { File(versionsDir, it.version).exists() }
            ?: throw IOException("没有可回滚的历史版本")

        val target = File(versionsDir, candidate.version)
        promoteToActive(target)

        val newRecords = manifest.versions.map {
            when (it.version) {
                manifest.activeVersion -> it.copy(status = "rollback")
                candidate.version -> it.copy(status = "active", failCount = 0)
                else -> it
            }
        }.toMutableList()
        val updated = manifest.copy(activeVersion = candidate.version, versions = newRecords)
        saveManifest(updated)
    }

    /**
     * Always keeps the active and embedded versions, then fills up to maxKeep with the newest
     * remaining records by installedAt. Example with maxKeep 3, active A, embedded E, and install
     * order from newest B, A, C, E: the set starts as {A, E}, B is added to make 3, and C's
     * directory and record are deleted. When active equals embedded, the set starts with one
     * entry, so two other versions survive.
     */
    private fun pruneBundles(manifest: BundlesManifest) {
        val keepVersions = linkedSetOf(manifest.activeVersion, manifest.embeddedVersion)
        manifest.versions
            .sortedByDescending { parseInstant(it.installedAt) }
            .forEach { record ->
                if (keepVersions.size < manifest.maxKeep) {
                    keepVersions.add(record.version)
                }
            }

        // Directories are deleted before records are removed, and both steps use the same keep
        // set, so the manifest and versions/ stay in step.
        val versionsToDelete = manifest.versions.filter { !keepVersions.contains(it.version) }
        versionsToDelete.forEach { record ->
            File(versionsDir, record.version).deleteRecursively()
        }
        manifest.versions.removeAll { !keepVersions.contains(it.version) }
    }

    /**
     * Copies the source into active_new first, so active/ is only deleted once a complete copy
     * exists. If renaming fails, the staged copy is copied into place and then removed.
     */
    private fun promoteToActive(sourceDir: File) {
        val tempDir = File(bundlesRoot, "active_new")
        tempDir.deleteRecursively()
        sourceDir.copyRecursively(tempDir, overwrite = true)

        activeDir.deleteRecursively()
        if (!tempDir.renameTo(activeDir)) {
            tempDir.copyRecursively(activeDir, overwrite = true)
            tempDir.deleteRecursively()
        }
    }

    /**
     * The temporary directory sits beside the destination under a random name, so the rename stays
     * within one parent directory. The destination is only deleted after the source has been fully
     * copied.
     */
    private fun copyDirectoryAtomically(sourceDir: File, destinationDir: File) {
        val parent = destinationDir.parentFile ?: throw IOException("无效目标目录")
        parent.mkdirs()
        val temp = File(parent, "tmp-${UUID.randomUUID()}")
        temp.deleteRecursively()
        sourceDir.copyRecursively(temp, overwrite = true)
        destinationDir.deleteRecursively()
        if (!temp.renameTo(destinationDir)) {
            temp.copyRecursively(destinationDir, overwrite = true)
            temp.deleteRecursively()
        }
    }

    /**
     * Rewrites root-relative src and href prefixes for css, js and assets into ./ prefixes, in
     * both quote styles, so the page resolves them against its own bundle directory; for example,
     * src="/js/app.js" becomes src="./js/app.js". Relative paths match none of the patterns, so a
     * second run changes nothing, and the file is only rewritten when some text changed.
     */
    private fun normalizeIndexHtmlPathsIfNeeded(rootDir: File) {
        val indexFile = File(rootDir, "index.html")
        if (!indexFile.exists()) return

        val original = indexFile.readText()
        // Each /./assets/ form needs its own rule, because the plain /assets/ pattern does not
        // match it.
        val rewritten = original
            // Keep asset URLs relative.
            .replace("src=\"/css/", "src=\"./css/")
            .replace("src=\"/js/", "src=\"./js/")
            .replace("src=\"/assets/", "src=\"./assets/")
            .replace("src=\"/./assets/", "src=\"./assets/")
            .replace("href=\"/css/", "href=\"./css/")
            .replace("href=\"/assets/", "href=\"./assets/")
            .replace("href=\"/./assets/", "href=\"./assets/")
            .replace("src='/css/", "src='./css/")
            .replace("src='/js/", "src='./js/")
            .replace("src='/assets/", "src='./assets/")
            .replace("src='/./assets/", "src='./assets/")
            .replace("href='/css/", "href='./css/")
            .replace("href='/assets/", "href='./assets/")
            .replace("href='/./assets/", "href='./assets/")

        if (rewritten != original) {
            indexFile.writeText(rewritten)
            Log.i(TAG, "已修复 index.html 资源路径")
        }
    }

    /**
     * Scans only files directly inside assets/ whose extension is js in any letter case, with no
     * subfolders. Every quoted string starting with /assets/ or /./assets/ is made relative; for
     * example, "/assets/x.wasm" becomes "./assets/x.wasm".
     */
    private fun normalizeAssetsJsPathsIfNeeded(rootDir: File) {
        val assetsDir = File(rootDir, "assets")
        if (!assetsDir.isDirectory) return

        assetsDir.listFiles { file ->
            file.isFile && file.extension.lowercase(Locale.US) == "js"
        }?.forEach { jsFile ->
            val original = jsFile.readText()
            // 将 JS 中的绝对 /assets/ 路径改为相对路径。
            val updated = original
                .replace("\"/./assets/", "\"./assets/")
                .replace("'/./assets/", "'./assets/")
                .replace("\"/assets/", "\"./assets/")
                .replace("'/assets/", "'./assets/")

            if (updated != original) {
                jsFile.writeText(updated)
                Log.i(TAG, "已修复 wasm 资源路径: ${jsFile.name}")
            }
        }
    }

    /**
     * Throws IOException when bundles.json is missing and lets JSON parse errors escape; callers
     * wrap it in runCatching. Blank active or embedded versions fall back to the current APK's
     * embedded version, and max_keep is raised to at least 2. Version entries that are not
     * objects, or that have a blank version, are skipped.
     */
    private fun loadManifest(): BundlesManifest {
        if (!bundlesJsonFile.exists()) {
            throw IOException("bundles.json 不存在")
        }
        val root = JSONObject(bundlesJsonFile.readText())
        val activeVersion = root.optString("active_version", "").ifBlank { embeddedVersion() }
        val embeddedVersion = root.optString("embedded_version", "").ifBlank { embeddedVersion() }
        val maxKeep = root.optInt("max_keep", DEFAULT_MAX_KEEP).coerceAtLeast(2)
        val versionsArray = root.optJSONArray("versions") ?: JSONArray()
        val records = mutableListOf<BundleRecord>()
        for (index in 0 until versionsArray.length()) {
            val obj = versionsArray.optJSONObject(index) ?: continue
            val version = obj.optString("version").trim()
            if (version.isEmpty()) continue
            // A published_at value that does not parse as an Instant is stored as null rather than
            // failing the load.
            records.add(
                BundleRecord(
                    version = version,
                    status = obj.optString("status", "staged"),
                    installedAt = obj.optString("installed_at", Instant.now().toString()),
                    launchCount = obj.optInt("launch_count", 0),
                    failCount = obj.optInt("fail_count", 0),
                    sourceFilename = obj.optString("source_filename").trim().takeIf { it.isNotBlank() },
                    publishedAt = normalizePublishedAt(
                        obj.optString("published_at").trim().takeIf { it.isNotBlank() }
                    )
                )
            )
        }
        return BundlesManifest(
            activeVersion = activeVersion,
            embeddedVersion = embeddedVersion,
            maxKeep = maxKeep,
            versions = records
        )
    }

    /**
     * Any load failure yields an in-memory manifest with only the embedded version, marked active.
     * It is not saved here, so bundles.json only changes when the caller saves.
     */
    private fun loadManifestOrDefault(): BundlesManifest {
        return runCatching { loadManifest() }.getOrElse {
            val embedded = embeddedVersion()
            val now = Instant.now().toString()
            BundlesManifest(
                activeVersion = embedded,
                embeddedVersion = embedded,
                maxKeep = DEFAULT_MAX_KEEP,
                versions = mutableListOf(BundleRecord(embedded, "active", now, 0, 0, null, null))
            )
        }
    }

    /**
     * Uses the same keys that loadManifest reads, and overwrites the file in place with two-space
     * indentation.
     */
    private fun saveManifest(manifest: BundlesManifest) {
        val versionsArray = JSONArray().apply {
            manifest.versions.forEach { record ->
                put(
                    JSONObject(
                        mapOf(
                        "version" to record.version,
                        "status" to record.status,
                        "installed_at" to record.installedAt,
                        "launch_count" to record.launchCount,
                        "fail_count" to record.failCount,
                        "source_filename" to record.sourceFilename,
                        "published_at" to record.publishedAt
                        )
                    )
                )
            }
        }
        val root = JSONObject(
            mapOf(
                "active_version" to manifest.activeVersion,
                "embedded_version" to manifest.embeddedVersion,
                "max_keep" to manifest.maxKeep,
                "versions" to versionsArray
            )
        )
        bundlesJsonFile.parentFile?.mkdirs()
        bundlesJsonFile.writeText(root.toString(2))
    }

    /**
     * Unparseable timestamps map to the epoch, so those records sort as the oldest in pruning and
     * rollback.
     */
    private fun parseInstant(raw: String): Instant {
        return try {
            Instant.parse(raw)
        } catch (_: DateTimeParseException) {
            Instant.EPOCH
        }
    }

    /**
     * Returns null when the file is absent or its JSON cannot be read; blank fields become null.
     */
    private fun loadBundleMeta(directory: File): BundleMeta? {
        val metaFile = File(directory, BUNDLE_META_FILE_NAME)
        if (!metaFile.exists()) return null
        return runCatching {
            val root = JSONObject(metaFile.readText())
            BundleMeta(
                sourceFilename = root.optString("source_filename").trim().takeIf { it.isNotBlank() },
                sourceTimestamp = root.optString("source_timestamp").trim().takeIf { it.isNotBlank() },
                semanticVersion = root.optString("semantic_version").trim().takeIf { it.isNotBlank() },
                packedAt = root.optString("packed_at").trim().takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }

    /**
     * Parses the same way as loadBundleMeta, but reads from the APK's embedded assets; any
     * failure, including a missing asset, gives null.
     */
    private fun loadBundleMetaFromAssets(): BundleMeta? {
        return runCatching {
            context.assets.open("embedded/$BUNDLE_META_FILE_NAME").bufferedReader().use { reader ->
                val root = JSONObject(reader.readText())
                BundleMeta(
                    sourceFilename = root.optString("source_filename").trim().takeIf { it.isNotBlank() },
                    sourceTimestamp = root.optString("source_timestamp").trim().takeIf { it.isNotBlank() },
                    semanticVersion = root.optString("semantic_version").trim().takeIf { it.isNotBlank() },
                    packedAt = root.optString("packed_at").trim().takeIf { it.isNotBlank() }
                )
            }
        }.getOrNull()
    }

    private fun normalizeSourceFilename(raw: String?): String? {
        return raw
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Canonicalizes the text through Instant.parse and toString; blank or unparseable text gives
     * null rather than an error.
     */
    internal fun normalizePublishedAt(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        return runCatching { Instant.parse(text).toString() }.getOrNull()
    }

    /**
     * Finds the first run of eight digits, T, six digits and Z anywhere in the name and reads it
     * as a UTC yyyyMMddTHHmmss stamp. A match that is not a real date-time, such as one with month
     * 13, gives null.
     */
    private fun parseSourceTimestampFromFilename(raw: String?): Instant? {
        val filename = raw?.trim().orEmpty()
        if (filename.isBlank()) return null
        val match = Regex("(\\d{8}T\\d{6}Z)").find(filename) ?: return null
        val stamp = match.groupValues.getOrNull(1) ?: return null
        val formatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").withZone(ZoneOffset.UTC)
        return runCatching { Instant.from(formatter.parse(stamp)) }.getOrNull()
    }

    /**
     * Tries three sources in order and returns the first that yields an Instant, always in
     * Instant.toString form: the metadata timestamp, then a stamp inside the source filename, then
     * installedAt. Returns null if none parses.
     */
    private fun resolvePublishedAt(
        sourceTimestamp: String?,
        sourceFilename: String?,
        installedAt: String?
    ): String? {
        normalizePublishedAt(sourceTimestamp)?.let { return it }
        parseSourceTimestampFromFilename(sourceFilename)?.let { return it.toString() }
        normalizePublishedAt(installedAt)?.let { return it }
        return null
    }

    /**
     * Returns false when either side is missing or unparseable, and also when both are equal.
     */
    private fun isPublishedAtNewer(lhs: String?, rhs: String?): Boolean {
        val left = lhs?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        val right = rhs?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        return left.isAfter(right)
    }
}
