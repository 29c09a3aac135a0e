package com.ralvivex.user.rust.app

import com.ralvivex.user.rust.app.bridge.NativeAppBridge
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
                    // A method that takes a string gets the rest of the step, blank when there is none.
                    val takesArg = NativeAppBridge::class.java.methods.any { it.name == method && it.parameterCount == 1 }
                    val args = if (takesArg) arrayOf(arg.substringAfter(' ', "")) else emptyArray()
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
