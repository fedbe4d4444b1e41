package com.cybetro.remotedesk

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cybetro.remotedesk.host.BootStorage
import com.cybetro.remotedesk.stubs.adb.StandInAdbd
import com.cybetro.remotedesk.stubs.server.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the server and device stand-ins on 127.0.0.1, then MainActivity under Robolectric pointed at it,
 * printing what the screen shows after launch and after the splash.
 * Run with `mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * An empty compose rule, because the activity is launched through ActivityScenario and not by
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer().start()
        System.setProperty("rd.auth.base", server.baseUrl)
        System.setProperty("rd.update.base", server.baseUrl)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit writes synchronously, so the override is stored before the activity starts.
        BootStorage.prefs(context, "cloud").edit().putString("serverOverride", server.baseUrl).commit()
        println("Server stand-in at ${server.baseUrl}")
        val adbd = StandInAdbd("123456").start()
        System.setProperty("rd.adb.port", adbd.connectPort.toString())
        println("Device (adbd) stand-in: pairing port ${adbd.pairingPort}, code 123456")

        // With auto-advance off, frames move only when the test advances the clock, so the first
        // snapshot shows the first frame.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeByFrame()
        show("On launch")
        compose.mainClock.advanceTimeBy(700)
        // Real time for work on other threads; the clock then advances another 100 ms so the UI
        // reflects it.
        Thread.sleep(1500)
        compose.mainClock.advanceTimeBy(100)
        show("After the splash")
        server.shutdown()
        adbd.close()
    }

    private fun show(title: String) {
        println("== $title ==")
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
            val label = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val button = c.getOrNull(SemanticsProperties.Role)?.toString()
            val line = listOfNotNull(
                button?.let { "[$it]" }, text, edit?.let { "field: \"$it\"" }, label?.let { "($it)" },
            ).joinToString(" ")
            if (line.isNotEmpty()) println("  ".repeat(depth) + line)
            // Children of a node that printed nothing stay at the same depth, so indentation
            // follows printed lines only.
            node.children.forEach { walk(it, if (line.isNotEmpty()) depth + 1 else depth) }
        }
        // The unmerged tree keeps each child node separate, so each prints on its own line.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    }
}
