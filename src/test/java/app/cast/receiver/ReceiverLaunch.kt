/*
 * Launches the receiver as a TV would and watches it for a while rather than checking anything. It
 * connects only when both address and code are given, prints each change of the status line, and
 * finally saves the drawn window to target/receiver.png.
 */
package app.cast.receiver

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The receiver's start (README): ReceiverActivity in its host, Robolectric, as a TV runs it.
 * `mvn -q test -Dtest=ReceiverLaunch -Dreceiver.address=HOST:PORT -Dreceiver.code=NNNNNN -Dreceiver.seconds=60`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WindowSurfaceView::class], qualifiers = "w960dp-h540dp-land-mdpi")
class ReceiverLaunch {
    @Test fun run() {
        val activity = startReceiver().get()
        val address = System.getProperty("receiver.address")
        val code = System.getProperty("receiver.code")
        if (address != null && code != null) activity.connect(address, code)
        var shown = ""
        // The run lasts receiver.seconds of wall-clock time, 60 by default. runFor steps the
        // looper in real time, so timers and polls fire as they would on a device.
        val end = System.currentTimeMillis() + System.getProperty("receiver.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            runFor(100)
            if (activity.status != shown) { shown = activity.status; println("status: $shown") }
        }
        val view = activity.window.decorView
        // At mdpi one dp is one pixel, so these qualifiers make a 960 by 540 pixel screen for the
        // bitmap.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/receiver.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/receiver.png")
    }
}
