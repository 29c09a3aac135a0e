package com.ralvivex.user.rust.app.hotupdate

/**
 * Metadata of a hot-update bundle; every field may be unknown.
 */
data class BundleMeta(
    val sourceFilename: String?,
    val sourceTimestamp: String?,
    val semanticVersion: String?,
    val packedAt: String?,
)
