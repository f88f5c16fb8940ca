/*
 * Robolectric tests of the main screen, each driven through its own App with fresh free ports.
 * They cover the built-in button definition, stored settings and the settings screen, the pawn
 * image that shows each second whether the host answers, and the ping, about and exit menu items.
 * The host name nohost.invalid is in the reserved .invalid domain, so it never resolves and stands
 * for an unreachable host.
 */
package de.torriren.entrinderdroid

import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import de.torriren.entrinderdroid.App.Companion.BUTTONS
import de.torriren.entrinderdroid.App.Companion.idle
import de.torriren.entrinderdroid.App.Companion.waitUntil
import de.torriren.entrinderdroid.ui.main.MainFragment
import de.torriren.entrinderdroid.ui.main.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import terminal.Terminal
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsBuiltInDefinition() {
        val app = App()
        assertEquals(listOf("Fichte", "Tanne", "Lärche", "Buche", "Fichte 1.", "Ahorn", "Fichten 3.", "B", "C", "D"),
            BUTTONS.map { app.button(it).text.toString() })
        // Green marks the entries with status 1 in Terminal.BUILT_IN, 01 and 08, which are btn11
        // and btn31 in BUTTONS order.
        assertEquals(listOf("green", "normal", "normal", "normal", "normal", "normal", "normal", "green", "normal", "normal"),
            BUTTONS.map(app::state))
        assertEquals("Aktualisieren", app.button(R.id.btnRefresh).text)
    }

    @Test
    fun storedSettingsAreUsed() {
        val app = App()
        assertEquals("localhost", app.main.serverAdress)
        assertEquals(app.outPort, app.main.outPort)
        assertEquals(app.inPort, app.main.inPort)
    }

    @Test
    fun settingsScreenStoresAndBackUsesThem() {
        val app = App()
        shadowOf(app.activity).clickMenuItem(R.id.actionConfig)
        idle()
        val settings = app.activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
        val screen = settings.preferenceScreen
        // The settings screen must hold exactly these three keys, in this order.
        assertEquals(listOf("hostIP", "outPort", "inPort"), (0 until screen.preferenceCount).map { screen.getPreference(it).key })
        val inPort = App.freePort()
        // Setting the text of an EditTextPreference persists it, so the main fragment shown after
        // going back can pick up this new port.
        settings.findPreference<EditTextPreference>("inPort")!!.text = "$inPort"

        app.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(app.activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
        // The changed label on btn14 proves that the app now listens on the port entered in the
        // settings screen.
        Terminal(Terminal.BUILT_IN).push("localhost", inPort, Terminal.BUILT_IN.replace("Buche", "Birke"))
        waitUntil { app.button(R.id.btn14).text == "Birke" }
    }

    @Test
    fun pawnShowsEverySecondWhetherHostAnswers() {
        val app = App()
        // Gives the resource id that the pawn's drawable was created from, or null while no
        // drawable is set.
        val pawn = { app.activity.findViewById<ImageView>(R.id.poeppel).drawable?.let { shadowOf(it).createdFromResId } }
        waitUntil { pawn() == R.drawable.pawn_glass_green }
        // Advancing the looper one second after the address changes lets the next check run
        // against the unresolvable host.
        app.main.serverAdress = "nohost.invalid"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { pawn() == R.drawable.pawn_glass_red }
    }

    @Test
    fun menuPingShowsResult() {
        shadowOf(App().activity).clickMenuItem(R.id.actionPing)
        assertEquals("Ping auf localhost erfolgreich!", ShadowToast.getTextOfLatestToast())
        shadowOf(App("nohost.invalid").activity).clickMenuItem(R.id.actionPing)
        // The failure text has two spaces before NICHT and a number in parentheses, matched here
        // with \d+.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Ping auf nohost.invalid  NICHT \\(\\d+\\) erfolgreich!")))
    }

    @Test
    fun aboutShowsVersionAndWifiAddress() {
        val app = App()
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        shadowOf(app.activity).clickMenuItem(R.id.actionUeber)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.contains("1.5"))
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("\r10.1.2.3"))
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun exitAsksFirst() {
        // Each pass uses a new App: the negative answer must leave the activity running, and the
        // positive one must finish it.
        for ((answer, finishes) in listOf(DialogInterface.BUTTON_NEGATIVE to false, DialogInterface.BUTTON_POSITIVE to true)) {
            val app = App()
            shadowOf(app.activity).clickMenuItem(R.id.actionEnde)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Programm beenden?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(answer).performClick()
            idle()
            assertEquals(finishes, app.activity.isFinishing)
        }
    }
}
