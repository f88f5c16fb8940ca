/*
 * Hosts the app's single container: it shows the main fragment and swaps in settings from the
 * options menu. Before the layout is set, it reads host and port from the default shared
 * preferences, falling back to a fixed LAN address, and hands them to the main fragment. The menu
 * items open settings, ping the host, show an about dialog with the device's Wi-Fi address, or ask
 * before closing the app's activities.
 */
package de.torriren.entrinderdroid

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import de.torriren.entrinderdroid.ui.main.MainFragment
import de.torriren.entrinderdroid.ui.main.PlusOneFragment
import de.torriren.entrinderdroid.ui.main.SettingsFragment

import android.net.wifi.WifiManager

class MainActivity : AppCompatActivity(),PlusOneFragment.OnFragmentInteractionListener {

    private var settingsFragment = SettingsFragment()
    private var mainFragment = MainFragment( )
    private var serverAdress = "127.0.0.1"
    private var outPort = 20501


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Runs before the fragment is added, so mainFragment already carries host and port when it
        // is shown.
        initConfig()
        setContentView(R.layout.main_activity)


        // Only a fresh start adds mainFragment; after recreation the fragment manager restores the
        // fragment it saved.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, mainFragment)
                    .commitNow()
        }
     }

    private fun initConfig(){
        val sharedPref = PreferenceManager.getDefaultSharedPreferences (this)
        serverAdress = sharedPref.getString("hostIP","127.0.0.1")!!
        // Both values are stored as strings; a stored port that isn't an integer makes toInt throw
        // NumberFormatException.
        outPort = sharedPref.getString("outPort","20502")!!.toInt()
        // A missing host key yields the loopback default, which is replaced by a fixed LAN address
        // and written back together with the port; apply saves asynchronously.
        if (serverAdress == "127.0.0.1") {
            //erstmal ein Standard Wert:
            serverAdress = "192.168.1.15"
            with(sharedPref.edit()){
                putString("hostIP",serverAdress)
                putString("outPort",outPort.toString())
                apply()}
        }
        mainFragment.outPort = outPort
        mainFragment.serverAdress=serverAdress
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.mainmenu,menu)
        return true
    }

    // Is called, whenever the user selects a menu item

    override fun onOptionsItemSelected(item: MenuItem) = when(item.itemId) {
        // consume runs the action and returns true, so the menu treats the item as handled; other
        // ids go to the superclass.
        R.id.actionConfig -> consume { config() }
        R.id.actionEnde ->  consume { ende() }
        R.id.actionPing -> consume { ping() }
        R.id.actionUeber -> consume { about() }
        else -> super.onOptionsItemSelected(item)
    }



    private fun ping(){
        var res = ":"
        val runtime = Runtime.getRuntime()
        try {
            val ipAddrToPing = serverAdress
            // Adresse als eigenes Argument, damit sie keine weiteren Optionen einschleusen kann
            val ipProcess = runtime.exec(arrayOf("/system/bin/ping", "-c", "1", "-W", "1", ipAddrToPing))
            // Blocks the calling thread until ping exits; -c 1 sends one packet and -W 1 waits up
            // to one second for the reply.
            val exitValue = ipProcess.waitFor()
            println(" ExitValue $exitValue")
            res = "Ping auf $ipAddrToPing "
            if (exitValue!=0) res+= " NICHT ($exitValue) "
            res+= "erfolgreich!"
        }catch (e: Exception) {
            e.printStackTrace()
            println (" Exception:$e")
            // If starting or waiting on the process throws, the toast shows the exception text
            // instead.
            res = e.toString()
        }
        Toast.makeText(this,res,Toast.LENGTH_LONG).show()
    }



    private fun about() {
        val titel = getString(R.string.aboutTitel, BuildConfig.VERSION_NAME)
        val aboutText = getString(R.string.aboutMessage)
        val cBuilder = AlertDialog.Builder(this)
        val logMessage = aboutText + "\r" + getIp()
        cBuilder.setTitle(titel)
        cBuilder.setMessage(logMessage)
        cBuilder.setPositiveButton(getString(R.string.OK)) { _:DialogInterface,_: Int  ->
            //tut nix
        }
        val dialog = cBuilder.create()
        dialog.show()
    }

    private fun getIp():String{
        val wm  = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wmi = wm.connectionInfo
        val ipAddress = wmi.ipAddress
        // WifiManager reports the address as an int with the first octet in the low byte, so
        // shifting by 0, 8, 16 and 24 and masking with 0xff yields the octets in order; 0x0F01A8C0
        // becomes 192.168.1.15.
        return String.format("%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff)
    }

    private fun ende() {
        rueckFrage (this,"Programm beenden?")
    }

    private fun doEnde() {
        // Closes this activity and those below it in the task that share its affinity.
        finishAffinity()
    }

    private fun rueckFrage(context: Context, frage:String){
        val cBuilder = AlertDialog.Builder(context)
        cBuilder.setTitle("Programm beeenden")
        cBuilder.setMessage(frage)
        // One listener serves both buttons; only the positive one ends the program, and the
        // negative one just lets the dialog close.
        val onClickListener = DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                doEnde()}
        }
        cBuilder.setPositiveButton("Ja", onClickListener)
        cBuilder.setNegativeButton("Nein", onClickListener)
        val dialog = cBuilder.create()
        dialog.show()

    }

    private fun config() {
        // Skips the transaction while settings are already shown, so repeated menu taps don't add
        // it again.
        if (!settingsFragment.isVisible) {
            val fragmentTransaction = supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, settingsFragment)
            // The back stack entry lets Back return to the main fragment.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Because the function is inline, the lambda body is copied into each call site, and the
     * result is always true.
     */
    inline fun consume(f: () -> Unit): Boolean = true.also { f() }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

}
