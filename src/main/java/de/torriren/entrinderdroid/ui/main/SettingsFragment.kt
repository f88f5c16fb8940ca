package de.torriren.entrinderdroid.ui.main

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import de.torriren.entrinderdroid.R

// Einstellungen hostIP, outPort und inPort, gespeichert in den Default-SharedPreferences
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
    }
}
