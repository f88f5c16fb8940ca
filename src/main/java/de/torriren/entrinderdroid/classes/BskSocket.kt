/*
 * Socket that connects to host and port on construction, adding nothing.
 */
package de.torriren.entrinderdroid.classes

import java.net.Socket

class BskSocket(host: String?, port: Int) : Socket(host, port) {
}
