package com.ralvivex.user.rust.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost()

    @Test
    fun firstStartInstallsAndServesTheEmbeddedBundle() {
        host.start()

        val bundles = File(host.filesDir, "bundles")
        assertTrue(File(bundles, "versions/1.0.1-build.1/index.html").exists())
        assertTrue(File(bundles, "active/index.html").exists())
        assertEquals("1.0.1-build.1", host.activeVersion())
        val page = host.served.single()
        assertEquals("http://app.niceapp/", page.url)
        assertEquals(200, page.status)
        assertTrue(page.body.contains("embedded bundle"))
        assertTrue(page.body.contains("window.__NICE_RUNTIME__"))
        assertTrue(page.body.contains("src=\"./assets/index.js\""))
        assertTrue(host.report().contains("splash overlay: gone"))
    }
}
