package com.ralvivex.user.rust.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric, its host here, with the steps given as
 * -Dsteps="step; step; ..." (README), and prints what the app does after each step.
 * Not matched by the test run's default includes, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val host = AppHost()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps.ifEmpty { listOf("start") }) {
            println("> $step")
            val arg = step.substringAfter(' ', "").trim()
            when (step.substringBefore(' ')) {
                "start" -> host.start(arg.ifEmpty { null })
                "link" -> host.link(arg)
                "bridge" -> {
                    val method = arg.substringBefore(' ')
                    val args = arg.substringAfter(' ', "").let { if (it.isEmpty()) emptyArray() else arrayOf(it) }
                    println("  returned: ${host.callBridge(method, *args)}")
                }
                "navigate" -> {
                    val left = host.client.shouldOverrideUrlLoading(host.webView, host.request(arg))
                    println("  navigation ${if (left) "left the app" else "stayed in the app"}")
                    host.settle()
                }
                "offline" -> host.offline = true
                "online" -> host.offline = false
                "tap" -> host.tap(arg)
                "insets" -> host.insets(arg.toInt())
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            host.report().forEach { println("  $it") }
        }
    }
}
