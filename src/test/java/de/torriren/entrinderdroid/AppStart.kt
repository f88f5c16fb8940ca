package de.torriren.entrinderdroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream
import java.time.Duration

// The host's part of the start: settings from -Dhost, -DoutPort and -DinPort, MainActivity started, the main
// looper kept running for -Dseconds and the window drawn to target/screen.png once a second.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val app = App(System.getProperty("host"), System.getProperty("outPort").toInt(), System.getProperty("inPort").toInt())
        val window = app.activity.window.decorView
        repeat(System.getProperty("seconds", "60").toInt()) {
            repeat(10) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
