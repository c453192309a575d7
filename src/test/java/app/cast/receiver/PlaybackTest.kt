/*
 * Tests of playback driven by the state: media in ExoPlayer's PlayerView, photos in an ImageView,
 * and a CLV1 live stream decoded onto the SurfaceView. Each case serves generated WAV, PNG or CLV
 * bytes through server.media, pushes a new revision with server.update, and waits for the player,
 * the views or the status and error events posted back. registerTvDecoders, called by
 * startReceiver, provides pass-through H.264 and AAC decoders, and WindowSurfaceView gives the
 * SurfaceView a usable surface.
 */
package app.cast.receiver

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WindowSurfaceView::class])
class PlaybackTest {
    /**
     * Initializers run in order, so the server exists before the receiver starts and pair runs
     * before each test method.
     */
    private val server = TestServer()
    private val controller = startReceiver()
    private val activity = controller.get().apply { pair(server) }

    @After fun close() = server.web.shutdown()

    /**
     * Searches the whole window tree; Kotlin's first throws when no view matches.
     */
    private fun find(test: (View) -> Boolean) = activity.window.decorView.all().first(test)

    /**
     * The player is looked up again on each read, and the !! fails the test if the PlayerView has
     * no player.
     */
    private val player get() = (find { it is PlayerView } as PlayerView).player!!

    /**
     * The name becomes /media/NAME on TestServer, which serves the stored response for each
     * request to that path.
     */
    private fun serve(name: String, bytes: ByteArray, type: String) = server.media.put(name, MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)))

    /**
     * This is 8000 Hz mono 16-bit PCM, so 16,000 bytes make a second. For example, wav(2) has
     * 32,000 data bytes after the 44-byte header, and a RIFF size of 36 + 32,000. The zero-filled
     * buffer makes the samples silence.
     */
    private fun wav(seconds: Int): ByteArray {
        val size = 16_000 * seconds
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array()
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A CLV1 stream: the header, then each frame as (flags, payload) with 33 ms between them. */
    private fun clv(frames: List<Pair<Int, ByteArray>>, magic: String = "CLV1", width: Int = 640, height: Int = 360) = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).apply {
            // The header takes 8 bytes: the 4 magic characters, then width and height as
            // big-endian shorts.
            writeBytes(magic); writeShort(width); writeShort(height)
            // Each frame takes 13 bytes plus its payload: the length, the timestamp in
            // microseconds, then the flag byte. A 24-byte payload therefore takes 37 bytes, and
            // frame 3 is stamped 99,999.
            frames.forEachIndexed { index, (flags, payload) -> writeInt(payload.size); writeLong(index * 33_333L); writeByte(flags); write(payload) }
        }
    }.toByteArray()

    /**
     * Gives the latest status only when it names the URI now loaded, so statuses left over from
     * earlier media are ignored; otherwise it gives null.
     */
    private fun playStatus() = server.lastStatus()?.takeIf { it.getString("url") == player.currentMediaItem?.localConfiguration?.uri.toString() }

    @Test fun mediaPlaysInThePlayerViewAndIsReported() {
        serve("a.wav", wav(2), "audio/wav")
        server.update("url" to server.url("a.wav"), "mime" to "audio/wav", "title" to "Song")
        // wav(2) holds 32,000 bytes at 16,000 bytes a second, hence the 2000 ms duration.
        assertTrue(runUntil { playStatus()?.run { getLong("duration") == 2000L && getBoolean("playing") && getLong("position") > 0 } == true })
        assertEquals("Song", player.mediaMetadata.title)
        val track = playStatus()!!.getJSONArray("tracks").getJSONObject(0)
        // The first reported track has id "0:0", the form that trackId takes in the track
        // commands.
        assertEquals("0:0", track.getString("id"))
        assertEquals(C.TRACK_TYPE_AUDIO, track.getInt("type"))
        assertTrue(runUntil { playStatus()?.getBoolean("ended") == true })
    }

    @Test fun stateCommandsActOnThePlayer() {
        serve("a.wav", wav(10), "audio/wav")
        serve("a.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".toByteArray(), "text/vtt")
        // The test expects volume 5 to be capped at 1 and speed 9 at 2.
        server.update("url" to server.url("a.wav"), "mime" to "audio/wav", "subtitle" to server.url("a.vtt"), "volume" to 5, "speed" to 9)
        assertTrue(runUntil { player.playbackState == Player.STATE_READY })
        assertEquals(Uri.parse(server.url("a.vtt")), player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri)
        assertEquals(1f, player.volume)
        assertEquals(2f, player.playbackParameters.speed)
        // Out-of-range values are expected to become volume 0 and speed 0.5. The seek is given in
        // seconds, so 1.5 gives 1500 ms.
        server.update("volume" to -1, "speed" to 0.1, "playing" to false, "seek" to 1.5, "seekId" to 1)
        assertTrue(runUntil { playStatus()?.getBoolean("playing") == false })
        assertEquals(0f, player.volume)
        assertEquals(0.5f, player.playbackParameters.speed)
        assertEquals(1500L, player.currentPosition)
        // The next update keeps seek 1.5 and seekId 1 from the state, and the player must stay at
        // 0, so a seek is expected to apply only when its seekId changes.
        player.seekTo(0)
        server.update("volume" to 1)
        runFor(700)
        assertEquals(0L, player.currentPosition)
        // update copies the whole previous state, so trackType stays audio for the later track
        // commands as well.
        server.update("trackCommand" to 1, "trackType" to C.TRACK_TYPE_AUDIO, "trackId" to "off")
        assertTrue(runUntil { C.TRACK_TYPE_AUDIO in player.trackSelectionParameters.disabledTrackTypes })
        // The override on "0:0" is expected to re-enable the audio type that "off" had disabled.
        server.update("trackCommand" to 2, "trackId" to "0:0")
        assertTrue(runUntil { player.trackSelectionParameters.overrides.isNotEmpty() })
        assertFalse(C.TRACK_TYPE_AUDIO in player.trackSelectionParameters.disabledTrackTypes)
        server.update("trackCommand" to 3, "trackId" to "auto")
        assertTrue(runUntil { player.trackSelectionParameters.overrides.isEmpty() })
        val loads = server.paths.count { it == "/media/a.wav" }
        // A new loadId with the same url is expected to fetch the file again.
        server.update("loadId" to 7)
        assertTrue(runUntil { server.paths.count { it == "/media/a.wav" } > loads })
        server.update("stop" to true)
        // After stop, the latest event is expected to be a heartbeat, and the player is idle.
        assertTrue(runUntil { server.events.last().getString("action") == "heartbeat" })
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test fun mediaThatCannotPlayPostsFormatError() {
        // 4096 bytes of filler under video/mp4 make media that cannot be played.
        serve("bad.mp4", ByteArray(4096) { 7 }, "video/mp4")
        server.update("url" to server.url("bad.mp4"), "mime" to "video/mp4")
        assertTrue(runUntil { server.events("error").any { it.getString("message") == "This media format cannot be played." } })
    }

    @Test fun photoIsDownloadedDownsampledAndShown() {
        // The headers come after a one-second delay, so this load is still running when big.png
        // replaces it.
        server.media["slow.png"] = MockResponse().setBody(Buffer().write(png(8, 8))).setHeadersDelay(1, TimeUnit.SECONDS)
        serve("big.png", png(3840, 2160), "image/png")
        server.update("url" to server.url("slow.png"), "mime" to "image/png")
        assertTrue(runUntil { "/media/slow.png" in server.paths })
        server.update("url" to server.url("big.png"))
        assertTrue(runUntil { server.lastStatus()?.getBoolean("buffering") == false })
        val shown = ((find { it is ImageView && it.contentDescription == "Photo" } as ImageView).drawable as BitmapDrawable).bitmap
        // A 3840×2160 PNG is expected to be shown at 1920×1080, half the size on each side.
        assertEquals(1920 to 1080, shown.width to shown.height)
        // The replaced load, cancelled, reports nothing.
        runFor(1500)
        assertTrue(server.events("error").isEmpty())
    }

    @Test fun photosThatFailPostPhotoError() {
        // This is one byte over 25 MiB. clone gives the first response its own copy, because
        // setChunkedBody reads from the buffer it is given.
        val large = Buffer().write(ByteArray(25 * 1024 * 1024 + 1))
        server.media["large.png"] = MockResponse().setBody(large.clone())
        // The chunked body is sent in 1 MiB chunks with no length announced, so the size limit is
        // expected to hold either way.
        server.media["chunked.png"] = MockResponse().setChunkedBody(large, 1 shl 20)
        serve("junk.png", ByteArray(2048) { 3 }, "image/png")
        for ((index, name) in listOf("large.png", "chunked.png", "junk.png").withIndex()) {
            server.update("url" to server.url(name), "mime" to "image/png")
            // The error count grows by one per photo, so each failure must post exactly one error.
            assertTrue(name, runUntil { server.events("error").size == index + 1 })
            assertEquals("The photo could not be shown.", server.events("error").last().getString("message"))
        }
    }

    @Test fun directLivePlaysOnTheSurfaceUntilStopped() {
        val audio = CopyOnWriteArrayList<Byte>()
        // Collects every byte the receiver writes to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audio.addAll(data.toList()) }
        // Even frames carry the four bytes "ADTS" with flag 2. Odd frames carry 24 bytes with flag
        // 1 when the index is 1, 11, 21 and so on, and flag 0 otherwise.
        val stream = clv(List(60) { if (it % 2 == 0) 2 to "ADTS".toByteArray() else (if (it % 10 == 1) 1 else 0) to ByteArray(24) { 1 } })
        // The stream is 8 + 30×17 + 30×37 = 1628 bytes. At 100 bytes each 250 ms it keeps arriving
        // for about 4 s, like a live source.
        server.media["live.clv"] = MockResponse().setBody(Buffer().write(stream)).throttleBody(100, 250, TimeUnit.MILLISECONDS)
        server.update("url" to server.url("live.clv"), "mime" to "application/x-cast-live")
        assertTrue(runUntil { server.lastStatus()?.getBoolean("playing") == true })
        // The AAC decoder passes its input through, so the first two audio payloads must reach the
        // track unchanged.
        assertTrue(String(audio.toByteArray()).startsWith("ADTSADTS"))
        server.update("playing" to false)
        assertTrue(runUntil { server.lastStatus()?.getBoolean("playing") == false })
        runFor(1000)
        assertTrue(server.events("error").isEmpty())
    }

    @Test fun directLiveGoesOnAfterFramesTooLargeForTheDecoder() {
        val decoded = CopyOnWriteArrayList<Int>()
        // An H.264 decoder with 1 MiB buffers that records the size of each input it receives.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> decoded.add(input.remaining()); output.put(input) })
        // Each of the 12 frames is 1,048,577 bytes, one more than the buffer. The last frame, of
        // 24 bytes, must still be decoded after the error.
        serve("large.clv", clv(List(12) { 1 to ByteArray((1 shl 20) + 1) } + (1 to ByteArray(24))), "application/x-cast-live")
        server.update("url" to server.url("large.clv"), "mime" to "application/x-cast-live")
        assertTrue(runUntil { server.events("error").isNotEmpty() })
        assertTrue(24 in decoded)
    }

    @Test fun losingTheServerStopsDirectLiveAndReconnectingLoadsItAgain() {
        // 200 frames at 37 bytes plus the header come to 7408 bytes. At the throttled rate that is
        // about 18.5 s, so the stream is still running when the server fails.
        val stream = clv(List(200) { (if (it % 10 == 0) 1 else 0) to ByteArray(24) { 1 } })
        server.media["live.clv"] = MockResponse().setBody(Buffer().write(stream)).throttleBody(100, 250, TimeUnit.MILLISECONDS)
        server.update("url" to server.url("live.clv"), "mime" to "application/x-cast-live")
        assertTrue(runUntil { server.lastStatus()?.getBoolean("playing") == true })
        server.stateCode = 500
        assertTrue(runUntil { activity.formShown })
        // The last SurfaceView is kept so the test can check that the same view is shown again
        // later.
        val surface = activity.window.decorView.all().last { it is SurfaceView }
        assertFalse(surface.isShown)
        assertTrue("The connection to the server was lost." in activity.shown())
        server.stateCode = 200
        // Clearing the events makes lastStatus see only statuses sent after reconnecting.
        server.events.clear()
        activity.connect(server.address, "123456")
        assertTrue(runUntil { surface.isShown && server.lastStatus()?.getBoolean("playing") == true })
    }

    @Test fun directLiveStopsOnBadOrEndedStreams() {
        val key = 1 to ByteArray(32) { 1 }
        // mapOf keeps insertion order, so the error count index + 1 matches each stream in turn.
        // The streams have a wrong magic, a wrong width, an empty frame, and a proper stream that
        // simply ends.
        val streams = mapOf(
            "header.clv" to clv(listOf(key), magic = "CLV0"),
            "size.clv" to clv(listOf(key), width = 100),
            "frame.clv" to clv(listOf(key, 0 to ByteArray(0))),
            "end.clv" to clv(listOf(key)),
        )
        for ((index, entry) in streams.entries.withIndex()) {
            serve(entry.key, entry.value, "application/x-cast-live")
            server.update("url" to server.url(entry.key), "mime" to "application/x-cast-live")
            assertTrue(entry.key, runUntil { server.events("error").size == index + 1 })
            val message = if (entry.key == "end.clv") "The live stream has ended." else "The live stream was interrupted."
            assertEquals(message, server.events("error").last().getString("message"))
            // The same message is expected both as the posted error and on the status line.
            assertEquals(message, activity.status)
        }
    }

    @Test fun leavingPausesAndComingBackReappliesTheState() {
        serve("a.wav", wav(10), "audio/wav")
        server.update("url" to server.url("a.wav"), "mime" to "audio/wav")
        assertTrue(runUntil { playStatus()?.getBoolean("playing") == true })
        // While the activity is stopped, playback pauses and the poll count must not grow over 1.2
        // s.
        controller.pause().stop()
        assertTrue(runUntil { playStatus()?.getBoolean("playing") == false })
        val polls = server.paths.count { it == "/s/state" }
        runFor(1200)
        assertEquals(polls, server.paths.count { it == "/s/state" })
        // Resuming is expected to restart polling and to apply the playing state again.
        controller.start().resume()
        assertTrue(runUntil { playStatus()?.getBoolean("playing") == true })
    }
}
