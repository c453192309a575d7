package app.cast.receiver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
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
        if (address != null && code != null) {
            activity.address.setText(address)
            activity.code.setText(code)
            activity.press(activity.getString(R.string.connect))
        }
        val form = activity.code.parent as LinearLayout
        val status = form.getChildAt(form.childCount - 1) as android.widget.TextView
        var shown = ""
        val end = System.currentTimeMillis() + System.getProperty("receiver.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            runFor(100)
            if (status.text.toString() != shown) { shown = status.text.toString(); println("status: $shown") }
        }
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/receiver.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/receiver.png")
    }
}
