/*
 * An empty fragment that only declares a listener interface taking a Uri.
 */
package de.torriren.entrinderdroid.ui.main

import android.net.Uri

import androidx.fragment.app.Fragment

class PlusOneFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
