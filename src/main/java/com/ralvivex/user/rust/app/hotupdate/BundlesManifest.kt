/*
 * Mutable manifest holding the active and embedded versions, a keep limit, and the bundle records.
 */
package com.ralvivex.user.rust.app.hotupdate

data class BundlesManifest(
    var activeVersion: String,
    var embeddedVersion: String,
    var maxKeep: Int,
    var versions: MutableList<BundleRecord>,
)
