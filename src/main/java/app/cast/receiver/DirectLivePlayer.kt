/*
 * Plays a live stream fetched over HTTP on a background thread: after a four-byte marker and a
 * width/height header, it reads framed records, sends audio records to a LiveAudioDecoder and
 * feeds video records to an H.264 MediaCodec that renders onto the given Surface. start launches
 * the decoding thread, and close stops it by clearing the running flag, cancelling the HTTP call
 * and interrupting the thread. The status callback gets true at the first frame rendered on time,
 * and false with a message when the stream fails while still running.
 */
package app.cast.receiver

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.io.DataInputStream
import java.io.EOFException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Lecture directe : une trame est décodée dès qu'elle arrive. */
class DirectLivePlayer(
    private val context: Context,
    private val surface: Surface,
    private val status: (ready: Boolean, message: String?) -> Unit
) : AutoCloseable {
    /**
     * Written by close on the caller's thread and read by the decoding thread; once false, errors
     * caused by the cancelled call are not reported.
     */
    private val running = AtomicBoolean(true)
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()
    /**
     * Set by the decoding thread once the request is built, so close can cancel a blocking read;
     * null before that.
     */
    private var call: Call? = null
    private var thread: Thread? = null

    /**
     * Each call starts a new thread, and the field keeps only the latest one.
     */
    fun start(url: String) {
        thread = Thread({ decode(url) }, "cast-tv-live-decoder").also { it.start() }
    }

    private fun decode(url: String) {
        var codec: MediaCodec? = null
        var audio: LiveAudioDecoder? = null
        var audioDisabled = false
        try {
            val request = Request.Builder()
                .url(url)
                .build()
            call = client.newCall(request)
            call!!.execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException(context.getString(R.string.stream_unreachable))
                if (BuildConfig.DEBUG) Log.i("CastDirect", "connected to live video")

                val input = DataInputStream(response.body!!.byteStream())
                val magic = ByteArray(4)
                input.readFully(magic)
                if (String(magic, Charsets.US_ASCII) != "CLV1") {
                    throw IllegalStateException(context.getString(R.string.invalid_stream))
                }
                // Two big-endian unsigned shorts follow the marker, so the header is eight bytes.
                val width = input.readUnsignedShort()
                val height = input.readUnsignedShort()
                if (width !in 160..3840 || height !in 90..2160) {
                    throw IllegalStateException(context.getString(R.string.invalid_resolution))
                }

                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                // KEY_LOW_LATENCY exists only from API 30, so older devices get the default
                // decoder mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    configure(format, surface, null, 0)
                    start()
                }

                val info = MediaCodec.BufferInfo()
                var clockOrigin = -1L
                var renderOrigin = 0L
                var waitingKeyframe = false
                var firstVisibleFrame = true
                var received = 0; var audioSamples = 0; var pcmBytes = 0; var rendered = 0; var dropped = 0
                var reportAt = System.nanoTime()

                // Each record is a 4-byte length, an 8-byte pts and a flags byte, then the
                // payload; bit 0 marks a keyframe and bit 1 marks audio.
                while (running.get()) {
                    val length = input.readInt()
                    val pts = input.readLong()
                    val streamFlags = input.readUnsignedByte()
                    val keyframe = streamFlags and 1 != 0
                    // The length is checked before allocating, so zero, negative or oversized
                    // values end the stream instead of allocating memory.
                    if (length !in 1..2_000_000) throw IllegalStateException(context.getString(R.string.invalid_frame))
                    val payload = ByteArray(length)
                    input.readFully(payload)

                    if (streamFlags and 2 != 0) {
                        audioSamples++
                        if (!audioDisabled) {
                            // An audio failure disables audio for the rest of the stream while
                            // video keeps playing.
                            runCatching {
                                if (audio == null) audio = LiveAudioDecoder()
                                pcmBytes += audio!!.feed(payload, pts)
                            }.onFailure {
                                Log.w("CastDirect", "Son direct indisponible", it)
                                runCatching { audio?.close() }
                                audio = null
                                audioDisabled = true
                            }
                        }
                        continue
                    }

                    received++
                    if (waitingKeyframe && !keyframe) continue
                    if (keyframe) waitingKeyframe = false
                    // Decoding starts only at a keyframe, whose pts becomes time zero: with a
                    // first keyframe at pts 5,000,000, a frame at 5,040,000 is queued at 40,000,
                    // which the codec reads as microseconds.
                    if (clockOrigin < 0) {
                        if (!keyframe) continue
                        clockOrigin = pts
                    }

                    val timeout = 80_000L
                    // If no input buffer frees up within 80 ms the frame is dropped, and later
                    // non-key frames are skipped until the next keyframe.
                    val inputIndex = codec!!.dequeueInputBuffer(timeout)
                    if (inputIndex < 0) {
                        waitingKeyframe = true
                        continue
                    }
                    val buffer = codec!!.getInputBuffer(inputIndex) ?: continue
                    buffer.clear()
                    // A payload too large for the codec's buffer is skipped the same way, waiting
                    // for a keyframe; the buffer goes back to the codec empty.
                    if (length > buffer.capacity()) {
                        waitingKeyframe = true
                        codec!!.queueInputBuffer(inputIndex, 0, 0, pts - clockOrigin, 0)
                    } else {
                        buffer.put(payload)
                        codec!!.queueInputBuffer(inputIndex, 0, length, pts - clockOrigin, 0)
                    }

                    // Drains every output frame that is ready without waiting; any negative index,
                    // including format-change notices, ends the drain.
                    var outputIndex = codec!!.dequeueOutputBuffer(info, 0)
                    while (true) {
                        if (outputIndex >= 0) {
                            // The first output frame fixes the mapping to System.nanoTime with 40
                            // ms of lead: a frame at time 0 output at T targets T+40 ms, and one
                            // at 100,000 µs targets T+140 ms.
                            if (renderOrigin == 0L) renderOrigin = System.nanoTime() - (info.presentationTimeUs * 1000L) + 40_000_000L
                            val targetRenderTime = renderOrigin + info.presentationTimeUs * 1000L
                            val now = System.nanoTime()
                            // Frames more than 180 ms behind schedule are released unrendered; the
                            // rest are never scheduled earlier than now.
                            val late = targetRenderTime < now - 180_000_000L
                            if (late) {
                                codec!!.releaseOutputBuffer(outputIndex, false)
                                dropped++
                            } else {
                                codec!!.releaseOutputBuffer(outputIndex, max(now, targetRenderTime))
                                rendered++
                            }
                            if (firstVisibleFrame && !late) {
                                firstVisibleFrame = false
                                status(true, null)
                            }
                        } else {
                            val now = System.nanoTime()
                            // Counters cover about three seconds each and are reset after
                            // reporting; they are logged only in debug builds.
                            if (now - reportAt >= 3_000_000_000L) {
                                if (BuildConfig.DEBUG) Log.i("CastDirect", "video=$received audio=$audioSamples pcm=$pcmBytes rendered=$rendered dropped=$dropped in ${(now-reportAt)/1_000_000}ms")
                                received = 0; audioSamples = 0; pcmBytes = 0; rendered = 0; dropped = 0; reportAt = now
                            }
                            break
                        }
                        outputIndex = codec!!.dequeueOutputBuffer(info, 0)
                    }
                }
            }
        } catch (error: Exception) {
            // An EOFException means the server closed the stream; any other exception counts as an
            // interruption.
            if (running.get()) status(false, if (error is EOFException) context.getString(R.string.stream_ended) else context.getString(R.string.stream_interrupted))
        } finally {
            // Each cleanup step has its own runCatching so a failing one does not skip the rest;
            // stop comes before release.
            runCatching { audio?.close() }
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
        }
    }

    override fun close() {
        // Clearing the flag first makes the decoding thread leave its loop and ignore the
        // exception the cancel triggers.
        running.set(false)
        call?.cancel()
        thread?.interrupt()
    }
}
