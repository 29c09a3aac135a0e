/*
 * Three outcomes of an update check: no update, a store update (the tests get it from
 * force_store_update), or an offered bundle with its download, checksum, size and downgrade flags.
 */
package com.ralvivex.user.rust.app.hotupdate

/**
 * Answer of the update server's version endpoint, as CheckForUpdateRequest.kt reads it.
 */
sealed class UpdateResult {
    object NoUpdate : UpdateResult()

    object ForceStoreUpdate : UpdateResult()

    data class Available(
        val version: String,
        val downloadUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val forceUpdate: Boolean,
        val silentUpdate: Boolean,
        val sourceFilename: String?,
        val publishedAt: String?,
        val allowDowngrade: Boolean,
        val isDowngrade: Boolean,
        val forceDowngrade: Boolean,
        val allowEmbeddedOverride: Boolean,
    ) : UpdateResult()
}
