/*
 * Drives a screen of ten BskButton controls in three columns that mirrors and controls a remote
 * terminal over TCP. Commands such as @STAnn@STA or @REFRESH@ go out through SendTask to
 * serverAdress:outPort, and the joined reply lines come back into checkSetGreen, updateUI and
 * processDefinition. A listener thread on inPort accepts pushed one-line messages and feeds them
 * into updateUI. A Handler loop pings the server every second and colours the pawn image green or
 * red. Setup depends on lifecycle order: onCreateView creates the handler, onViewCreated wires
 * clicks and reads settings, and onActivityCreated fills the buttons array, applies a built-in
 * definition and starts the listener.
 */
package de.torriren.entrinderdroid.ui.main

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import de.torriren.entrinderdroid.R
import de.torriren.entrinderdroid.classes.BskApp
import de.torriren.entrinderdroid.classes.BskButton

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.Scanner

class MainFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView; background threads call postInvalidate on it after changing buttons,
     * which is why it must be initialised before any message arrives.
     */
    lateinit var mainView : View

    // der UI-Thread
    lateinit var mainHandler: Handler
    // eigene Poeppel-Update-Routine aus der UI-Thread-Schleife
    private val updatePoeppel = object : Runnable {
        // Re-posts itself every 1000 ms until onPause removes it; a ping thread that is already
        // running still finishes and may post its colour change afterwards.
        override fun run() {
            // der Ping wartet bis zu einer Sekunde, daher nicht im UI-Thread
            Thread { doPing() }.start()
            mainHandler.postDelayed(this, 1000)
        }
    }

    companion object {
        fun newInstance() = MainFragment()
    }

    private lateinit var viewModel: MainViewModel

    /**
     * Replaced by readAppSettings during onViewCreated, before the first send.
     */
    var serverAdress : String? = "192.168.17.146"
    var outPort      : Int    = 20501
    var inPort       : Int    = 20502
    /**
     * Filled in onActivityCreated in the order btn11..btn14, btn21..btn23, btn31..btn33; the
     * two-digit number in messages is the array index plus one, so slot 0 is 01 and slot 9 is 10.
     */
    var buttons : Array<BskButton?> = arrayOfNulls(10)
    /**
     * The last definition string processDefinition accepted (or readButtonDef built), re-applied
     * by onResume so the buttons match it again after a pause.
     */
    var lastData     : String = ""

    var socket : Socket = Socket()
    /**
     * Assigned from the listener thread once its port is bound, so onDestroyView can close it; it
     * stays null if binding failed.
     */
    private var serverSocket : ServerSocket? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // der Haupt-Thread muss synchroniert werden
        mainHandler = Handler(Looper.getMainLooper())

        mainView=inflater.inflate(R.layout.main_fragment, container, false)


        return mainView
    }

    /**
     * Ports are stored as strings and converted with toInt, so a non-numeric stored value throws
     * NumberFormatException out of onViewCreated; a missing key falls back to the given defaults.
     */
    private fun readAppSettings() {
        val pref = PreferenceManager.getDefaultSharedPreferences(BskApp.appContext)
        serverAdress = pref.getString("hostIP", "127.0.0.1")
        inPort = pref.getString("inPort", "20501")!!.toInt()
        outPort = pref.getString("outPort", "20502")!!.toInt()
    }


    /**
     * Closing the socket makes the blocked accept in the listener thread throw an IOException,
     * which ends that thread's loop.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // den Listener freigeben; onActivityCreated startet ihn mit der neuen View wieder
        serverSocket?.close()
    }

    override fun onPause() {
        super.onPause()
        // eigene Poeppel-Update-Routine aus der UI-Thread-Schleife entfernen
        mainHandler.removeCallbacks(updatePoeppel)
    }

    override fun onResume() {
        super.onResume()

        // eigene Poeppel-Update-Routine in der UI-Thread-Schleife starten
        mainHandler.post(updatePoeppel)

        processDefinition(lastData)
    }

    // führt einen Ping aus und malt ggf. den Pöppel neu...
    private fun doPing() {
        val runtime = Runtime.getRuntime()
        try {
            val ipProcess = runtime.exec("/system/bin/ping -c 1 -W 1 $serverAdress") // einmal, timeout = 1 Sek
            val exitValue = ipProcess.waitFor()
            // requireView runs on the ping thread and throws IllegalStateException once the view
            // is gone; the catch below absorbs it, so late pings do nothing.
            val pawn = this.requireView().findViewById<ImageView>(R.id.poeppel)
            if (exitValue == 0) {
                // True --> GREEN POEPPEL
                mainHandler.post { pawn.setImageResource(R.drawable.pawn_glass_green) }
            } else {
                // False --> RED POEPPEL
                mainHandler.post { pawn.setImageResource(R.drawable.pawn_glass_red) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println(" Exception:$e")
        }
    }

    /**
     * Runs after onViewCreated, so the settings are already loaded and the click listeners are
     * registered before the array and listener exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Die Buttons laden...
        buttons[0] = this.requireView().findViewById(R.id.btn11)
        buttons[1] = this.requireView().findViewById(R.id.btn12)
        buttons[2] = this.requireView().findViewById(R.id.btn13)
        buttons[3] = this.requireView().findViewById(R.id.btn14)
        buttons[4] = this.requireView().findViewById(R.id.btn21)
        buttons[5] = this.requireView().findViewById(R.id.btn22)
        buttons[6] = this.requireView().findViewById(R.id.btn23)
        buttons[7] = this.requireView().findViewById(R.id.btn31)
        buttons[8] = this.requireView().findViewById(R.id.btn32)
        buttons[9] = this.requireView().findViewById(R.id.btn33)

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        // Built-in layout in the same @DEF format the terminal sends: entry 01 is column 1, status
        // 1 (selected), text Fichte, and it shows until a real definition arrives.
        val definition :String = "@DEF" +
        "01|1|1|Fichte" +
        "#02|1|0|Tanne" +
        "#03|1|0|Lärche" +
        "#04|1|0|Buche" +
        "#05|2|0|Fichte 1." +
        "#06|2|0|Ahorn" +
        "#07|2|0|Fichten 3." +
        "#08|3|1|B" +
        "#09|3|0|C" +
        "#10|3|0|D" +
        "@DEF"

        processDefinition(definition)

        // die Einstellungen hat onViewCreated schon gelesen
        startServerSocket(this)
    }

    /**
     * Every BskButton child of the three column layouts gets this fragment as its click listener;
     * children of other view types are skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val layFirst: LinearLayout = this.requireView().findViewById(R.id.firstColumn)
        val cnt: Int = layFirst.childCount
        for (i in 0 until cnt) {
            if (layFirst.getChildAt(i) is BskButton) {
                val btn: BskButton = layFirst.getChildAt(i) as BskButton
                btn.setOnClickListener(this)
            }
        }

        val laySecond: LinearLayout = this.requireView().findViewById(R.id.secondColumn)
        val cnt2: Int = laySecond.childCount
        for (i in 0 until cnt2) {
            if (laySecond.getChildAt(i) is BskButton) {
                val btn: BskButton = laySecond.getChildAt(i) as BskButton
                btn.setOnClickListener(this)
            }
        }

        val layThird: LinearLayout = this.requireView().findViewById(R.id.thirdColumn)
        val cnt3: Int = layThird.childCount
        for (i in 0 until cnt3) {
            if (layThird.getChildAt(i) is BskButton) {
                val btn: BskButton = layThird.getChildAt(i) as BskButton
                btn.setOnClickListener(this)
            }
        }

        // RefreshButton
        val btnr: BskButton = this.requireView().findViewById(R.id.btnRefresh)
        btnr.setOnClickListener(this)

        // Settings must be read before the first send, because SendTask reads serverAdress and
        // outPort from this fragment when it connects.
        readAppSettings()
        send("@REFRESH@")
    }

    /**
     * The cast assumes only BskButton views are registered, which onViewCreated ensures.
     */
    override fun onClick(v: View?) {

        val b: BskButton = v as BskButton

        if (b.id == R.id.btnRefresh) {
            send("@REFRESH@")
        } else {
            preSelectButton(b)
            // A button at index 2 gives id 3 and the message @STA03@STA; a button not in the array
            // gives indexOf -1 and therefore @STA00@STA.
            val id: Int = buttons.indexOf(b) + 1
            send("@STA" + id.toString().padStart(2,'0') + "@STA") // include leading zero in message!
        }
    }

    /**
     * Applies the terminal-confirmed selection: siblings in the same parent column lose selektiert
     * and only this button keeps it.
     */
    fun selectButton(button: BskButton ) {
        // wird nur zur Darstellung verwendet...
        // es wird auf keinen Fall etwas gesendet...

        // alle Buttons der selben Spalte deselektieren...
        val father: ViewGroup = button.parent as ViewGroup
        val cnt: Int = father.childCount
        for (i in 0 until cnt) {
            if (father.getChildAt(i) is BskButton) {
                val btn: BskButton = father.getChildAt(i) as BskButton
                btn.selektiert = false
            }
        }

        // den aktuellen Button auf true setzten
        button.selektiert = true

        mainView.postInvalidate()
    }

    /**
     * Clears the column like selectButton but marks the clicked button with setGray instead of
     * selektiert, until updateUI or checkSetGreen changes it again.
     */
    fun preSelectButton(button: BskButton) {
        // nur kurzfristig bis wir eine Rückmeldung vom Terminal bekommen haben...

        // alle Buttons der selben Spalte deselektieren...
        val father: ViewGroup = button.parent as ViewGroup
        val cnt: Int = father.childCount
        for (i in 0 until cnt) {
            if (father.getChildAt(i) is BskButton) {
                val btn: BskButton = father.getChildAt(i) as BskButton
                btn.selektiert = false
            }
        }
        // den aktuellen Button grau markieren
        button.setGray()
        mainView.postInvalidate()
    }

    /**
     * Listens on inPort on its own thread; each accepted connection supplies at most one line, is
     * closed after handling, and the loop continues until STOP arrives or the socket fails.
     */
    private fun startServerSocket(fragment: MainFragment) {
        Thread(Runnable {

            try {
                val serverSocket = ServerSocket(fragment.inPort )
                // Published to the fragment so onDestroyView can close it from the UI thread.
                fragment.serverSocket = serverSocket
                var quit = false
                while (!quit) {
                    val s = serverSocket.accept()
                    val inStream = BufferedReader(InputStreamReader(s.getInputStream()))
                    // Only the first line of each connection is used; readLine returns null when
                    // the peer closes without sending a line.
                    val stringData = inStream.readLine()

                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    // Draw in UI-Thread...
                    if (stringData != null) updateUI(stringData)

                    // The STOP message has already gone through updateUI, where it is ignored for
                    // being shorter than 10 characters, before the loop and server socket are
                    // closed.
                    if ( stringData.equals("STOP", ignoreCase = true)) {
                        quit = true
                        s.close()
                        serverSocket.close()
                        return@Runnable
                    }
                    s.close()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }).start()

    }

    /**
     * Runs off the UI thread, from the listener or SendTask; button changes are posted through
     * runOnUiThread, and any parse or index error is swallowed.
     */
    private fun updateUI(stringData: String) {
        // only Command...

        try {

            if (stringData.length >= 10) { // @STArr@STA
                // falsch ausgewählt
                if (stringData.startsWith("@STA") and stringData.endsWith("@STA")) {
                    // For @STA03@STA, removing every @STA leaves 03, which selects buttons[2]; a
                    // value outside 01..10 throws and is swallowed below.
                    val button = stringData.replace("@STA", "").substring(0, 2)

                    val btn = buttons[Integer.parseInt(button) - 1 ]!!
                    activity?.runOnUiThread {
                        selectButton(btn)
                        readButtonDef()
                    }
                } else if (stringData.startsWith("@DEF") and stringData.endsWith("@DEF")) {
                    processDefinition(stringData)
                }
                mainView.postInvalidate()
            }
        } catch (exc: Exception) {
            // nichts??? eigentlich nichts
        }
    }

    /**
     * Returns at once with a fixed string; the reply is handled later by SendTask on its worker
     * thread and in onPostExecute.
     */
    fun send(toSend : String) : String {
        val sendTask = SendTask(this)
        sendTask.execute(toSend)
        return "nothing"
    }


    fun checkSetGreen(cmd: String) {
        // den Button grün markieren, wenn das Terminal den Befehl bestätigt hat
        try {
            if (cmd.length == 10) {
                if (cmd.startsWith("@STA") and cmd.endsWith("@STA")) {
                    val button = cmd.replace("@STA", "").substring(0, 2)
                    val btn = buttons[Integer.parseInt(button) - 1]!!
                    activity?.runOnUiThread { btn.setGreen() }
                }
                mainView.postInvalidate()
            }
        } catch (ignored: Exception) { }
    }

    fun processInput(btnDef: Array<String>) {
        val def: String = btnDef[1]
        processDefinition(def)
    }

    /**
     * Each #-separated entry is nn|column|status|text; the column field is not read, and entries
     * without exactly four fields are skipped.
     */
    fun processDefinition(_work: String) {
        var work = _work
        if (work.startsWith("@DEF") and work.endsWith("@DEF")) {
            // Cuts the four-character @DEF marker from both ends, e.g.
            // @DEF01|1|1|Fichte#02|1|0|Tanne@DEF becomes two entries for slots 0 and 1.
            work = work.substring(4, work.length - 4)
            val items = work.split("#")
            for (itm in items) {
                val itmVals = itm.split("|")
                // A non-numeric nn or status makes parseInt throw; the nn error leaves
                // processDefinition, while the status error is thrown later inside the posted UI
                // block.
                if (itmVals.size == 4) {
                    // Button
                    val id = Integer.parseInt(itmVals[0]) - 1
                    // With no attached activity, runOnUiThread is not called and the entry is
                    // dropped, while lastData below is still updated.
                    activity?.runOnUiThread {
                        val btn = buttons[id]
                        btn?.setText(itmVals[3])
                        val status = Integer.parseInt(itmVals[2])
                        setButtonStatus(id, status)
                    }
                }
            }
            lastData = _work
            mainView.postInvalidate()
        }
    }

    fun readButtonDef(): String {
        var def = "@DEF"
        val columns = listOf(R.id.firstColumn, R.id.secondColumn, R.id.thirdColumn)
        for ((i, btn) in buttons.withIndex()) {
            // nn|Spalte|Status|Text, wie processDefinition es liest
            def += (i + 1).toString().padStart(2, '0') + "|" + (columns.indexOf((btn?.parent as View?)?.id) + 1) + btn?.getStatus()
            // The condition compares the array size with 1, which holds for all ten slots, so
            // every entry, the last included, is followed by #, and the empty final piece is
            // skipped by processDefinition's field count.
            if (1 < buttons.size) {
                def += "#"
            }
        }
        lastData = "$def@DEF"
        return lastData
    }



    /**
     * Values other than 0, 1 and 2 leave the button unchanged, and an empty slot is a no-op
     * through the safe calls.
     */
    fun setButtonStatus(pos: Int, buttonStatus: Int) {
        // 1: selectable and selected
        // 0: selectable and unselected
        // 2: unselectable...
        when (buttonStatus) {
            0 -> { // selectable but unselected
                buttons[pos]?.selektiert = false
                buttons[pos]?.isEnabled = true
            }
            1 -> { // selectable and selected
                buttons[pos]?.selektiert = true
                buttons[pos]?.isEnabled = true
            }
            2 -> { //  unselectable...
                buttons[pos]?.selektiert = false
                buttons[pos]?.isEnabled = false
            }
        }
    }

    /**
     * Each send opens a new connection, writes the command without a line ending and collects
     * reply lines until the server closes or the timeout hits.
     */
    private class SendTask(var fragment : MainFragment) : AsyncTask<String, Unit, Array<String>>() {
        override fun doInBackground(vararg params: String): Array<String> {
            var received = ""
            val result = Array<String>(2){""}
            try {
                val cmd = params[0]

                result[0] = cmd

                val socket = Socket(fragment.serverAdress, fragment.outPort)

                socket.use {
                    // Each read waits at most two seconds; a timeout throws
                    // SocketTimeoutException, an IOException, which skips the reply handling
                    // below.
                    it.soTimeout = 2000 // receive timeout

                    val out: OutputStream = socket.getOutputStream()
                    val msgBytes = cmd.toByteArray()
                    out.write(msgBytes)

                    val scanner = Scanner(socket.getInputStream())
                    // Empty lines are dropped and the remaining lines are joined without
                    // separators, so result[1] is one string.
                    while (scanner.hasNextLine()) {
                        val work = scanner.nextLine()
                        if (work.length > 0) {
                            received += work
                            result[1]+=work
                        }
                    }

                    // perform a green check --> marks the sent button green...

                    if (cmd == received) {
                        // Taken when the joined reply equals the sent command, such as @STA03@STA
                        // echoed back; any other reply goes to updateUI, and in both cases
                        // onPostExecute also passes result[1] to processDefinition.
                        fragment.checkSetGreen(cmd)
                    } else {
                        fragment.updateUI(received)
                    }
                    socket.close()
                }

            } catch (ex: UnknownHostException) {
                received = "An UnknownHostException occurred:\n ${ex.printStackTrace()}"
            } catch (ex: IOException) {
                received = "An IOException occurred:\n ${ex.printStackTrace()}"
            } catch (ex: Exception) {
                received = "An Exception occurred:\n ${ex.printStackTrace()}"
            }
            // After an exception, result still holds the command and any lines read before the
            // failure.
            return result
        }

        override fun onPostExecute(result: Array<String>) {
            super.onPostExecute(result)
            // "result" is a value returned from "doInBackground"
            // this method is running on the UI thread.
            fragment.processInput(result)
        }
    }

    /**
     * Connects to outPort only to read, waiting at most 200 ms per read, and passes the joined
     * lines or an error text to processReceiver.
     */
    private class ReceiverTask(var fragment : MainFragment) : AsyncTask<String, Unit, String>() {
        override fun doInBackground(vararg params: String): String {
            var result = ""
            try {
                val socket = Socket(fragment.serverAdress, fragment.outPort)
                socket.use {
                    it.soTimeout = 200 // receive timeout
                    val scanner = Scanner(socket.getInputStream())
                    while (scanner.hasNextLine()) {
                        val x = scanner.nextLine()
                        if (x.length>0) {
                            result += x
                        }
                    }
                    socket.close()
                }

            } catch (ex: UnknownHostException) {
                result = "An UnknownHostException occurred:\n ${ex.printStackTrace()}"
            } catch (ex: IOException) {
                result = "An IOException occurred:\n ${ex.printStackTrace()}"
            } catch (ex: Exception) {
                result = "An Exception occurred:\n ${ex.printStackTrace()}"
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // "result" is a value returned from "doInBackground"
            // this method is running on the UI thread.
            fragment.processReceiver(result)
        }
    }

    private fun updateThreadUI(stringData: String) {
        // empty.

    }

    fun sendButton(button: BskButton) {

    }

    /**
     * Gets ReceiverTask's result on the UI thread; the body does nothing with it.
     */
    fun processReceiver(msg : String) {
        // nothing to do...
    }
}
