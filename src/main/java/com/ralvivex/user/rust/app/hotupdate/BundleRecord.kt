package com.ralvivex.user.rust.app.hotupdate

/**
 * One installed bundle version as tracked in the bundles manifest.
 */
data class BundleRecord(
    val version: String,
    val status: String,
    val installedAt: String,
    val launchCount: Int,
    val failCount: Int,
    val sourceFilename: String?,
    val publishedAt: String?,
)
