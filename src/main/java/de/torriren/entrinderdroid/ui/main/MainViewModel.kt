/*
 * An empty ViewModel that adds no state or methods of its own.
 */
package de.torriren.entrinderdroid.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
