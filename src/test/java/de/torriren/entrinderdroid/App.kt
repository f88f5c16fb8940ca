/*
 * Starts one MainActivity under Robolectric the way a user would, after first storing host and
 * ports in the default shared preferences. Tests then read the running fragment and its buttons
 * through this object. The companion supplies free ports, main-looper idling and a polling wait
 * that fails the test on timeout.
 */
package de.torriren.entrinderdroid

import android.os.Looper
import androidx.preference.PreferenceManager
import de.torriren.entrinderdroid.classes.BskButton
import de.torriren.entrinderdroid.ui.main.MainFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

// The app started as its users start it, with its settings pointed at this machine.
class App(host: String = "localhost", val outPort: Int = freePort(), val inPort: Int = freePort()) {
    /**
     * commit() writes synchronously, so the settings, stored as strings, are in place before
     * setup() runs the activity's start-up.
     */
    val controller = run {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("hostIP", host).putString("outPort", "$outPort").putString("inPort", "$inPort").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()
    val main get() = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment

    fun button(id: Int): BskButton = activity.findViewById(id)

    /**
     * Maps a button's background to a name by comparing it with BskButton's shared drawables; any
     * other drawable gives "other".
     */
    fun state(id: Int) = when (button(id).background) {
        BskButton.backGreen -> "green"
        BskButton.backGray -> "gray"
        BskButton.backNormal -> "normal"
        else -> "other"
    }

    companion object {
        val BUTTONS = listOf(R.id.btn11, R.id.btn12, R.id.btn13, R.id.btn14, R.id.btn21, R.id.btn22, R.id.btn23,
            R.id.btn31, R.id.btn32, R.id.btn33)

        /**
         * Binding port 0 lets the system choose a free port; the socket is closed again and only
         * its number returned.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Polls for up to 5 seconds, running queued main-looper tasks every 20 ms so that posted
         * UI updates take effect, then asserts the condition.
         */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!condition() && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            assertTrue(condition())
        }
    }
}
