/*
 * Downloads an image with the activity's HTTP client and decodes it to a Bitmap. Bodies over 25
 * MiB are refused by declared length, while streaming, and again after reading. Decoding runs
 * twice: first for bounds only, then with a sample size that scales the image toward 1920x1080.
 * The call blocks while it runs.
 */
package app.cast.receiver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import okhttp3.Request

internal suspend fun ReceiverActivity.loadPhoto(url: String): Bitmap {
    val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { response ->
        require(response.isSuccessful)
        val body = response.body!!
        // An unknown length is reported as -1 and passes this check, so the limit inside the loop
        // does the real work.
        require(body.contentLength() <= 25 * 1024 * 1024) { getString(R.string.large_photo) }
        body.byteStream().use { source ->
            val result = ByteArrayOutputStream()
            val buffer = ByteArray(65_536)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                require(result.size() + read <= 25 * 1024 * 1024)
                result.write(buffer, 0, read)
            }
            result.toByteArray()
        }
    }.also { require(it.size <= 25 * 1024 * 1024) { getString(R.string.large_photo) } }
    return BitmapFactory.Options().let { options ->
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Downsample so the decoded image is roughly no larger than 1920x1080
        options.inSampleSize = maxOf(options.outWidth / 1920, options.outHeight / 1080).coerceAtLeast(1)
        options.inJustDecodeBounds = false
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
