package app.cast.receiver

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The sender's side in tests: pairs code 123456, serves `state` and `media`, records the events. */
class TestServer : Dispatcher() {
    val web = MockWebServer().also { it.dispatcher = this; it.start() }
    val address get() = "${web.hostName}:${web.port}"
    @Volatile var state = JSONObject().put("revision", 1).put("receiverReady", true)
    @Volatile var stateCode = 200
    val media = ConcurrentHashMap<String, MockResponse>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val paths = CopyOnWriteArrayList<String>()

    /** Changes the state as the sender does: a new revision with these fields. */
    fun update(vararg fields: Pair<String, Any>) {
        state = JSONObject(state.toString()).apply { put("revision", getLong("revision") + 1); fields.forEach { (key, value) -> put(key, value) } }
    }

    fun url(name: String) = web.url("/media/$name").toString()
    fun events(action: String) = events.filter { it.getString("action") == action }
    fun lastStatus() = events("status").lastOrNull()

    override fun dispatch(request: RecordedRequest): MockResponse {
        paths.add(request.path!!)
        return when (request.path) {
            "/pair" -> if (JSONObject(request.body.readUtf8()).getString("code") == "123456")
                MockResponse().setBody(JSONObject().put("base", web.url("/s").toString()).toString()) else MockResponse().setResponseCode(403)
            "/s/state" -> MockResponse().setResponseCode(stateCode).setBody(state.toString())
            "/s/event" -> { events.add(JSONObject(request.body.readUtf8())); MockResponse() }
            else -> media[request.path!!.removePrefix("/media/")] ?: MockResponse().setResponseCode(404)
        }
    }
}

/** Types the address and the code and presses Connect, as a viewer does. */
fun ReceiverActivity.connect(address: String, code: String) {
    this.address.setText(address)
    this.code.setText(code)
    press(getString(R.string.connect))
}

/** Pairs with the server and waits for the receiver's hello. */
fun ReceiverActivity.pair(server: TestServer) {
    connect(server.address, "123456")
    runUntil { server.events("hello").isNotEmpty() }
}
