package app.cast.receiver

import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

/** The host's part that a TV gives the receiver and Robolectric does not: a window's valid surface. */
@Implements(SurfaceView::class)
class WindowSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2).surface
        override fun getSurface() = surface
        override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
    }

    @Implementation override fun getHolder(): SurfaceHolder = holder

    @Implementation override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }
}

/** Registers a TV's H.264 and AAC decoders, which hand their input on as output. */
fun registerTvDecoders() {
    val avc = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }
    val aac = CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC }
    decoder("tv.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), avc, intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
    decoder("tv.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2), aac)
}

private fun decoder(name: String, format: MediaFormat, level: CodecProfileLevel, colorFormats: IntArray? = null) {
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(arrayOf(level))
        .apply { colorFormats?.let { setColorFormats(it) } }.build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
    // Under its name for ExoPlayer, under its type for MediaCodec.createDecoderByType.
    for (key in listOf(name, format.getString(MediaFormat.KEY_MIME))) ShadowMediaCodec.addDecoder(key, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
}

/** Creates, starts and resumes the receiver, as the launcher does. */
fun startReceiver(): ActivityController<ReceiverActivity> {
    registerTvDecoders()
    return Robolectric.buildActivity(ReceiverActivity::class.java).setup()
}

/** The view and all that it holds, in drawing order. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

/** What the screen shows as text. */
fun ReceiverActivity.shown() = window.decorView.all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** Presses the control with this label, as a viewer does with the remote. */
fun ReceiverActivity.press(label: String) = window.decorView.touchables.first { (it as? TextView)?.text == label }.performClick()

/** The status line under the form. */
val ReceiverActivity.status get() = (code.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as TextView }.text.toString()

/** Whether the pairing form is on the screen. */
val ReceiverActivity.formShown get() = (code.parent.parent as View).visibility == View.VISIBLE

/** Runs the main looper in step with real time. */
fun runFor(millis: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    var last = System.currentTimeMillis()
    val end = last + millis
    while (last < end) {
        Thread.sleep(5)
        val now = System.currentTimeMillis()
        looper.idleFor(Duration.ofMillis(now - last))
        last = now
    }
}

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun runUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) runFor(20)
    return condition()
}
