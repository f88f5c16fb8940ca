/*
 * Tests the app's traffic with a Terminal on localhost in both directions. In one direction the
 * app sends selections and refresh requests to a terminal listening on its outPort. In the other,
 * a Terminal pushes selections, definitions and STOP to the app's inPort. Every started terminal
 * is recorded so that @After closes its server socket even when a test fails.
 */
package de.torriren.entrinderdroid

import de.torriren.entrinderdroid.App.Companion.BUTTONS
import de.torriren.entrinderdroid.App.Companion.idle
import de.torriren.entrinderdroid.App.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import terminal.Terminal
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    private val column2 = listOf(R.id.btn21, R.id.btn22, R.id.btn23)
    private val terminals = mutableListOf<Terminal>()

    /**
     * Registers the terminal before returning it, so stopTerminals finds it.
     */
    private fun terminal(port: Int, definition: String = Terminal.BUILT_IN) =
        Terminal(definition).also { it.start(port); terminals += it }

    @After
    fun stopTerminals() = terminals.forEach { it.stop() }

    @Test
    fun tapSelectsWhenTerminalConfirms() {
        val outPort = App.freePort()
        // With 05 at status 1, btn21 turns green once the app has loaded the terminal's
        // definition. Waiting for that ensures the tap happens after start-up.
        val terminal = terminal(outPort, Terminal.BUILT_IN.replace("05|2|0", "05|2|1"))
        val app = App(outPort = outPort)
        waitUntil { app.state(R.id.btn21) == "green" }
        app.button(R.id.btn22).performClick()
        waitUntil { app.state(R.id.btn22) == "green" }
        assertEquals(listOf("normal", "green", "normal"), column2.map(app::state))
        // 06 is the number of btn22, so the terminal must have recorded the app's selection
        // command for it.
        assertTrue("@STA06@STA" in terminal.received)
    }

    @Test
    fun tapWithoutTerminalStaysGray() {
        val app = App()
        app.button(R.id.btn12).performClick()
        // With nothing listening on outPort, the tap gets no confirmation. btn12 turns gray, and
        // the rest of column 1, including btn11, shows normal.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("normal", "gray", "normal", "normal"), listOf(R.id.btn11, R.id.btn12, R.id.btn13, R.id.btn14).map(app::state))
        // Once a terminal runs, a tap in column 2 succeeds, while btn12 keeps its gray state.
        terminal(app.outPort)
        app.button(R.id.btn22).performClick()
        waitUntil { app.state(R.id.btn22) == "green" }
        assertEquals("gray", app.state(R.id.btn12))
    }

    @Test
    fun refreshAppliesTerminalDefinition() {
        val outPort = App.freePort()
        // Status 2 makes 06 unselectable: its button shows the new text and is disabled.
        val terminal = terminal(outPort, Terminal.BUILT_IN.replace("06|2|0|Ahorn", "06|2|2|Eiche"))
        val app = App(outPort = outPort)
        waitUntil { app.button(R.id.btn22).text == "Eiche" }
        assertFalse(app.button(R.id.btn22).isEnabled)

        // The selection made on the terminal side reaches the app only through the refresh button.
        // Afterwards btn13 is green and btn11 is normal.
        terminal.select("03")
        app.button(R.id.btnRefresh).performClick()
        waitUntil { app.state(R.id.btn13) == "green" }
        assertEquals("normal", app.state(R.id.btn11))
    }

    @Test
    fun terminalPushesSelectionDefinitionAndStop() {
        val app = App()
        val pusher = Terminal(Terminal.BUILT_IN)
        // push also applies the selection to the pusher's own table, but only the app is checked
        // here; 07 is btn23.
        pusher.push("localhost", app.inPort, "@STA07@STA")
        waitUntil { app.state(R.id.btn23) == "green" }
        assertEquals(listOf("normal", "normal", "green"), column2.map(app::state))

        pusher.push("localhost", app.inPort, Terminal.BUILT_IN.replace("Buche", "Birke"))
        waitUntil { app.button(R.id.btn14).text == "Birke" }

        // The push after recreate() must still reach the app and update the new activity's
        // buttons.
        app.controller.recreate()
        pusher.push("localhost", app.inPort, "@STA06@STA")
        waitUntil { app.state(R.id.btn22) == "green" }

        pusher.push("localhost", app.inPort, "STOP")
        // After STOP the app stops listening on inPort, so a connection attempt eventually fails.
        waitUntil { runCatching { Socket("localhost", app.inPort).close() }.isFailure }
    }

    @Test
    fun resumeRestoresStateAfterPushedSelection() {
        val app = App()
        val pusher = Terminal(Terminal.BUILT_IN)
        val definition = Terminal.BUILT_IN.replace("07|2|0", "07|2|2")
        pusher.push("localhost", app.inPort, definition)
        // btn23 becoming disabled shows the definition was applied before the selection is pushed.
        waitUntil { !app.button(R.id.btn23).isEnabled }
        pusher.push("localhost", app.inPort, "@STA02@STA")
        // Also waits until main.lastData no longer equals the pushed definition, so the selection
        // has reached it before the pause.
        waitUntil { app.state(R.id.btn12) == "green" && app.main.lastData != definition }
        val shown = { BUTTONS.map { Triple(app.button(it).text.toString(), app.state(it), app.button(it).isEnabled) } }
        val before = shown()

        // After pausing and resuming, the buttons must show the same texts, states and enabled
        // flags as before.
        app.controller.pause().resume()
        idle()
        assertEquals(before, shown())
    }
}
