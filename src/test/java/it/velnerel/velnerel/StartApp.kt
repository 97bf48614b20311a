/*
 * Launches the main activity and lets the looper run for start.seconds seconds (3 if unset). It
 * prints the loaded URL and stored settings, then draws the decor view into a bitmap and writes it
 * as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package it.velnerel.velnerel

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as a device's launcher would, on Wi-Fi (README: "Start"); not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Host.launch().get()
        Host.pass(System.getProperty("start.seconds", "3").toLong() * 1000)
        println("WebView loaded: " + Host.loaded(activity))
        println("Stored settings: " + Host.app.globalShared.all)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
