/*
 * Decodes a live stream of ADTS-framed AAC into 16-bit stereo PCM at 48 kHz and plays it through a
 * streaming AudioTrack. The constructor configures and starts both the codec and the track, so
 * feed can be called right away. Each feed call queues one frame and drains every output buffer
 * that is ready. It waits on neither the codec nor the track. close releases the track and then
 * the codec, and the object cannot be used after that.
 */
package app.cast.receiver

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

class LiveAudioDecoder : AutoCloseable {
    private val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val track: AudioTrack
    private val info = MediaCodec.BufferInfo()

    init {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            48_000,
            2
        ).apply {
            // Each input buffer is expected to start with its own ADTS header.
            setInteger(MediaFormat.KEY_IS_ADTS, 1)
            // AudioSpecificConfig: AAC-LC, 48 kHz, stereo
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x11, 0x90.toByte())))
        }
        codec.configure(format, null, null, 0)
        codec.start()

        val minimumBuffer = AudioTrack.getMinBufferSize(
            48_000,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Buffer size is twice the platform minimum but at least 8192 bytes; for example, a
        // minimum of 3840 gives 7680, so 8192 is used.
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48_000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minimumBuffer * 2, 8192))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()
    }

    /**
     * Returns how many PCM bytes were written to the track in this call. If no input buffer is
     * free right now, the frame is not queued, but ready output is still drained.
     */
    fun feed(adts: ByteArray, ptsUs: Long): Int {
        var pcmBytes = 0
        codec.dequeueInputBuffer(0).takeIf { it >= 0 }?.let { index ->
            val input = codec.getInputBuffer(index)!!.also { it.clear() }
            if (adts.size <= input.capacity()) {
                input.put(adts)
                codec.queueInputBuffer(index, 0, adts.size, ptsUs, 0)
            } else {
                // A frame larger than the buffer is replaced by an empty buffer with the same
                // timestamp, so the slot goes back to the codec.
                codec.queueInputBuffer(index, 0, 0, ptsUs, 0)
            }
        }
        var index = codec.dequeueOutputBuffer(info, 0)
        while (index >= 0) {
            val output = codec.getOutputBuffer(index)!!
            // Limits the output view to the valid bytes that info reports for this buffer.
            output.position(info.offset)
            output.limit(info.offset + info.size)
            while (output.hasRemaining()) {
                val written = track.write(output, output.remaining(), AudioTrack.WRITE_NON_BLOCKING)
                // When the track buffer is full, write returns 0, and whatever is left of this
                // output buffer is dropped once the buffer is released.
                if (written <= 0) break
                pcmBytes += written
            }
            codec.releaseOutputBuffer(index, false)
            index = codec.dequeueOutputBuffer(info, 0)
        }
        return pcmBytes
    }

    override fun close() {
        // Errors from pause, flush and stop are ignored so that the release calls are still
        // reached.
        runCatching { track.pause() }
        runCatching { track.flush() }
        track.release()
        runCatching { codec.stop() }
        codec.release()
    }
}
