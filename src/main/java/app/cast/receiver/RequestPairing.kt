/*
 * Posts the pin as JSON under "code" to the pair path of the given host and returns the "base"
 * string from the JSON reply. A non-success status throws with the expired-code message.
 */
package app.cast.receiver

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ReceiverActivity.requestPairing(input: String, pin: String): String {
    return http.newCall(
        Request.Builder().url("http://$input/pair")
            .post(JSONObject().put("code", pin).toString().toRequestBody("application/json".toMediaType()))
            .build()
    ).execute().use { response ->
        require(response.isSuccessful) { getString(R.string.expired_code) }
        JSONObject(response.body!!.string()).getString("base")
    }
}
