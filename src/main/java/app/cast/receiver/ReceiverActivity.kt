/*
 * Pairs with a cast server over HTTP using a typed address and six-digit code, then polls the
 * server's state every 500 ms and shows it on one of three stacked outputs: a PlayerView driven by
 * ExoPlayer for audio and video, an ImageView for photos, or a SurfaceView fed by DirectLivePlayer
 * for the live MIME type. Each state whose revision differs from the last one goes through apply,
 * which picks the output and then applies track, seek, volume, speed and play commands. After
 * every poll, report posts a status JSON to the server's event endpoint. DNS-SD discovery runs
 * from onCreate until onDestroy, and found services are passed to DiscoveredServiceResolver.
 */
package app.cast.receiver

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import app.cast.network.LocalNsd

import java.net.URI
import java.util.Locale
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ReceiverActivity : Activity() {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate runs UI updates on the main thread. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * pollState and send share this client, so one poll can take up to 6 s to connect plus 10 s to
     * read before it counts as a failure.
     */
    internal val http = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    private lateinit var player: ExoPlayer
    private lateinit var frame: FrameLayout
    private lateinit var video: PlayerView
    private lateinit var directView: SurfaceView
    private lateinit var photo: ImageView
    private lateinit var form: LinearLayout
    internal lateinit var address: EditText
    internal lateinit var code: EditText
    internal lateinit var devices: LinearLayout
    private lateinit var status: TextView
    /**
     * Stays null until LocalNsd hands over a manager. onServiceFound and onDestroy only use it
     * when it is set.
     */
    @Volatile private var nsd: NsdManager? = null
    /**
     * Set first in onDestroy so that a late LocalNsd or discovery callback does not start
     * discovery or resolve services on a destroyed activity.
     */
    @Volatile internal var closed = false
    private var poll: Job? = null
    /**
     * The server root URL returned by pairing. While it is blank, send and report do nothing and
     * onStart does not poll.
     */
    private var base = ""
    /**
     * The URL now shown, or blank when nothing is loaded. Direct-player callbacks compare against
     * it to drop events from a replaced stream.
     */
    private var current = ""
    /**
     * Holds -1 until a state is applied. Resetting it to -1 forces the next poll to run apply
     * again.
     */
    private var revision = -1L
    /**
     * trackCommand and seekId hold the ids of the last commands applied, so a state that repeats
     * on later polls does not apply the same command twice.
     */
    private var trackCommand = -1L
    private var seekId = -1L
    private var image = false
    private var imagePlaying = true
    private var imageReady = false
    private var directLive = false
    private var directReady = false
    private var directPlayer: DirectLivePlayer? = null
    private var imageJob: Job? = null
    private var loadId = -1L
    private var receiverError = ""
    private var discovering = false
    internal var resolved: MutableSet<String> = LinkedHashSet()

    /**
     * Reads the saved language before any resources are loaded. "system" keeps the device locale.
     * Any other tag, for example "pt-BR", wraps the base context in a configuration with that
     * locale.
     */
    override fun attachBaseContext(base: Context) {
        val tag = base.getSharedPreferences("receiver", MODE_PRIVATE).getString("language", "system") ?: "system"
        if (tag == "system") super.attachBaseContext(base) else {
            val config = Configuration(base.resources.configuration)
            config.setLocale(Locale.forLanguageTag(tag))
            super.attachBaseContext(base.createConfigurationContext(config))
        }
    }

    /**
     * tags and labels are matched by index. A stored tag that is not in the list makes indexOf
     * return -1, so no item is checked. A choice is saved and then recreate() runs, so
     * attachBaseContext applies the new locale.
     */
    private fun chooseLanguage() {
        val tags = listOf("system", "fr", "en", "de", "es", "nl", "pt-BR", "id", "it", "tr", "hi", "ar", "vi")
        val labels = arrayOf(getString(R.string.system_language), "Français", "English", "Deutsch", "Español", "Nederlands", "Português (Brasil)", "Bahasa Indonesia", "Italiano", "Türkçe", "हिन्दी", "العربية", "Tiếng Việt")
        val preferences = getSharedPreferences("receiver", MODE_PRIVATE)
        AlertDialog.Builder(this).setTitle(R.string.language)
            .setSingleChoiceItems(labels, tags.indexOf(preferences.getString("language", "system"))) { dialog, index ->
                preferences.edit().putString("language", tags[index]).apply(); dialog.dismiss(); recreate()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Views are added to one FrameLayout, and later children draw over earlier ones. The scrolling
     * form therefore covers the video, direct-play surface and photo until pairing hides it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            // A playback failure is shown on screen, kept for the next report and also pushed to
            // the server at once.
            override fun onPlayerError(error: PlaybackException) {
                receiverError = getString(R.string.format_error)
                status.text = receiverError
                status.isVisible = true
                send(JSONObject().put("action", "error").put("message", status.text))
            }
            // A READY state clears any earlier error. An ENDED state reports right away, without
            // waiting for the next poll.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) receiverError = ""
                if (state == Player.STATE_ENDED) report()
            }
        })
        frame = FrameLayout(this).apply { setBackgroundColor(Color.rgb(16, 24, 36)) }
        setContentView(frame)
        video = PlayerView(this).apply { this.player = this@ReceiverActivity.player; useController = true; isVisible = false }
        frame.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // DirectLivePlayer needs a valid surface, so startDirect is also called here in case apply
        // ran before the surface existed. Losing the surface stops it.
        directView = SurfaceView(this).apply { isVisible = false; holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = startDirect()
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = stopDirect()
        }) }
        frame.addView(directView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        photo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; isVisible = false; contentDescription = getString(R.string.photo) }
        frame.addView(photo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(56, 28, 56, 28) }
        val scroll = ScrollView(this).apply { addView(form) }
        frame.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        form.addView(button(getString(R.string.language)) { chooseLanguage() })
        form.addView(text(getString(R.string.heading), 36f))
        form.addView(text(getString(R.string.intro), 18f))
        devices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; form.addView(this) }
        address = EditText(this).apply { textDirection = View.TEXT_DIRECTION_LTR; hint = getString(R.string.address); setSingleLine(); setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; form.addView(this) }
        code = EditText(this).apply {
            hint = getString(R.string.code); inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine(); setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY)
            // Limits input to six characters, the same length that connect's regex requires.
            filters = arrayOf(InputFilter.LengthFilter(6)); form.addView(this)
        }
        form.addView(button(getString(R.string.connect)) { connect() }); status = text(getString(R.string.network_hint), 16f); form.addView(status)
        // discoverServices runs only if the activity has not been destroyed by the time the
        // manager arrives.
        LocalNsd.use(applicationContext) { manager ->
            if (!closed) {
                nsd = manager
                manager.discoverServices("_castroom._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
            }
        }
    }

    private fun text(value: String, size: Float) = TextView(this).apply { text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, 8, 0, 12) }
    internal fun button(label: String, action: () -> Unit): Button = Button(this).apply {
        text = label; isAllCaps = false; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.rgb(224, 92, 71)); setOnClickListener { action() }; isFocusable = true
    }

    private fun connect() {
        val raw = address.text.toString().trim(); val pin = code.text.toString()
        if (!Regex("[0-9]{6}").matches(pin)) { status.text = getString(R.string.invalid_code); return }
        val uri = runCatching { URI("http://$raw") }.getOrNull()
        if (uri?.host == null || uri.port !in 1..65535 || uri.rawUserInfo != null || uri.path.isNullOrBlank().not()) {
            status.text = getString(R.string.invalid_address)
            return
        }
        status.text = getString(R.string.pairing)
        scope.launch {
            // Pairing runs on the IO dispatcher. On success it stores the base URL, hides the
            // form, announces this receiver and starts a fresh poll loop. An
            // IllegalArgumentException from pairing shows the expired-code message, and any other
            // failure shows the unreachable message.
            runCatching { withContext(Dispatchers.IO) { requestPairing(raw, pin) } }.onSuccess { paired ->
                base = paired; form.parent.let { (it as View).isVisible = false }; hello(); poll?.cancel(); poll = scope.launch { pollState() }
            }.onFailure {
                status.text = getString(if (it is IllegalArgumentException) R.string.expired_code else R.string.unreachable)
            }
        }
    }

    /**
     * Announces the device model and the features this receiver handles. The call does nothing
     * until base is set.
     */
    private fun hello() { send(JSONObject().put("action", "hello").put("name", "PrismaCast TV · " + Build.MODEL).put("capabilities", JSONArray(listOf("video", "audio", "images", "pause", "seek", "volume", "speed", "subtitles", "tracks", "live-h264")))) }

    /**
     * A non-success response fails require and a malformed body fails JSONObject, and both count
     * as failures. Any good response resets the count to zero. Six failures in a row stop every
     * output, show the form again with the lost message, and end the loop, while base is kept so
     * onStart can resume.
     */
    internal suspend fun pollState() {
        var failures = 0
        while (currentCoroutineContext().isActive) {
            try {
                val state = withContext(Dispatchers.IO) {
                    http.newCall(Request.Builder().url("$base/state").build()).execute().use { require(it.isSuccessful); JSONObject(it.body!!.string()) }
                }
                failures = 0
                // Announce this receiver again whenever the server reports it as not ready.
                if (!state.optBoolean("receiverReady")) hello()
                // apply runs only when the revision changes. report runs after every successful
                // poll anyway, so it also serves as a heartbeat.
                if (state.optLong("revision") != revision) {
                    revision = state.optLong("revision"); apply(state)
                }; report()
            } catch (e: Exception) {
                // Cancellation is rethrown so that poll?.cancel() ends the loop and is not counted
                // as a network failure.
                if (e is CancellationException) throw e
                if (++failures >= 6) {
                    // Clearing revision and current makes the state load again after reconnecting.
                    player.pause(); stopDirect(); directView.isVisible = false; photo.isVisible = false; video.isVisible = false; revision = -1; current = ""
                    form.parent.let { parent -> (parent as View).visibility = View.VISIBLE }
                    status.text = getString(R.string.lost); status.isVisible = true; return
                }
            }; delay(500)
        }
    }

    /**
     * Works in three phases. A stop command clears everything. Otherwise new media is loaded if
     * needed, and then only the commands for the active output are applied.
     */
    private fun apply(state: JSONObject) {
        // Clearing current lets the same URL load again later. The early return skips all other
        // commands in this state.
        if (state.optBoolean("stop")) { player.stop(); stopDirect(); directView.isVisible = false; video.isVisible = false; photo.isVisible = false; current = ""; return }
        val url = state.optString("url")
        // Loads again when the URL changes, or when the URL is the same but a loadId is present
        // and differs. For example, with current = u and loadId 3, a state with u and loadId 4
        // reloads, while u with no loadId does not.
        if (url.isNotBlank() && (url != current || state.has("loadId") && state.optLong("loadId") != loadId)) {
            current = url; loadId = state.optLong("loadId", -1L); trackCommand = -1L; receiverError = ""; imageReady = false
            // The MIME type picks the output: an "image/" prefix selects the photo view, and the
            // exact live type selects the direct surface. ExoPlayer is stopped in every case.
            image = state.optString("mime").startsWith("image/"); directLive = state.optString("mime") == "application/x-cast-live"; player.stop()
            // Cancelling the previous photo job keeps a slower earlier load from replacing the new
            // image. A null bitmap leaves imageReady false.
            if (image) { stopDirect(); directView.isVisible = false; video.isVisible = false; photo.isVisible = true; imageJob?.cancel(); imageJob = scope.launch {
                runCatching { withContext(Dispatchers.IO) { loadPhoto(url) } }.onSuccess { photo.setImageBitmap(it); imageReady = it != null }
                    .onFailure { if (it is CancellationException) throw it; receiverError = getString(R.string.photo_error); send(JSONObject().put("action", "error").put("message", getString(R.string.photo_error))) }
            } }
            else if (directLive) { stopDirect(); video.isVisible = false; photo.isVisible = false; directView.isVisible = true; startDirect() }
            else {
                stopDirect(); directView.isVisible = false; photo.isVisible = false; video.isVisible = true
                // The title from the state is attached as media metadata. The MIME type is passed
                // through unchanged.
                val item = MediaItem.Builder().setUri(url).setMimeType(state.optString("mime")).setMediaMetadata(MediaMetadata.Builder().setTitle(state.optString("title")).build())
                // A non-blank subtitle URL is loaded alongside the media as WebVTT and marked as
                // the default text track.
                state.optString("subtitle").takeIf { it.isNotBlank() }?.let { item.setSubtitleConfigurations(listOf(MediaItem.SubtitleConfiguration.Builder(Uri.parse(it)).setMimeType(MimeTypes.TEXT_VTT).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build())) }
                player.setMediaItem(item.build()); player.prepare()
            }
        }
        // Photos use only the playing flag, and only to echo it back in report. Seek, tracks,
        // volume and speed are ignored.
        if (image) { imagePlaying = state.optBoolean("playing", true); return }
        // For the live output, pausing tears down the direct player completely, and resuming
        // builds a new one.
        if (directLive) { if (state.optBoolean("playing", true)) startDirect() else stopDirect(); return }
        // A track command runs once for each new command id, and only for audio, video or text
        // types.
        if (state.has("trackCommand") && trackCommand != state.optLong("trackCommand")) {
            trackCommand = state.optLong("trackCommand")
            val type = state.optInt("trackType"); val id = state.optString("trackId")
            if (type in setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT)) {
                // Overrides for the type are always cleared first. "off" disables the type, while
                // "auto" and any specific id leave it enabled.
                val parameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, id == "off")
                if (id != "off" && id != "auto") {
                    // Track ids have the form "group:track", both as indexes.
                    val parts = id.split(':').mapNotNull { it.toIntOrNull() }
                    val group = parts.firstOrNull()?.let { player.currentTracks.groups.getOrNull(it) }
                    if (parts.size == 2 && group != null && group.type == type &&
                        parts[1] in 0 until group.length && group.isTrackSupported(parts[1])
                    ) parameters.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, parts[1]))
                }
                player.trackSelectionParameters = parameters.build()
            }
        }
        // Converts seconds to milliseconds and removes the live window origin. For example, seek
        // 12.5 on a non-live item gives 12500. On a live item whose window starts 60000 ms into
        // the period, seek 75 gives 15000. Results below zero become 0.
        if (state.has("seek") && state.optLong("seekId") != seekId) { seekId = state.optLong("seekId"); player.seekTo(((state.optDouble("seek") * 1000).toLong() - liveWindowOrigin()).coerceAtLeast(0)) }
        // Out-of-range values are clamped: volume to 0–1 and speed to 0.5–2×.
        player.volume = state.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f)
        player.setPlaybackSpeed(state.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 2f)); player.playWhenReady = state.optBoolean("playing", true)
    }

    /**
     * Returns early unless the live output is active, no player exists, a URL is set and the
     * surface is valid. This is why it is safe to call from both apply and surfaceCreated:
     * whichever call comes second starts playback.
     */
    private fun startDirect() {
        if (!directLive || directPlayer != null || current.isBlank() || !directView.holder.surface.isValid) return
        val expected = current; directReady = false
        // The callback is moved to the UI thread, and it is ignored once current no longer equals
        // the URL this player was started for.
        directPlayer = DirectLivePlayer(this, directView.holder.surface) { ready, error ->
            runOnUiThread {
                if (current != expected) return@runOnUiThread
                directReady = ready
                if (error != null) {
                    receiverError = error; status.text = error; status.isVisible = true
                    send(JSONObject().put("action", "error").put("message", error))
                } else if (ready) status.isVisible = false
            }
        }.also { it.start(expected) }
    }

    /**
     * Safe to call repeatedly. It also clears readiness, so report shows buffering until a new
     * player signals ready.
     */
    private fun stopDirect() { directPlayer?.close(); directPlayer = null; directReady = false }

    /**
     * For live items, this is the offset of the current window within its period. report adds it
     * to the position and apply subtracts it from seeks, so the server works in period time. It is
     * 0 for non-live items or an empty timeline.
     */
    private fun liveWindowOrigin() =
        if (!player.isCurrentMediaItemLive || player.currentTimeline.isEmpty) 0L else
            player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window()).positionInFirstPeriodMs.coerceAtLeast(0)

    /**
     * Sends "heartbeat" when nothing is loaded and "status" otherwise. Photo and live modes report
     * position and duration as 0, with buffering and playing taken from their own ready flags. An
     * unknown or non-positive player duration is sent as 0.
     */
    private fun report() {
        if (base.isBlank()) return
        val event = JSONObject().put("action", if (current.isBlank()) "heartbeat" else "status").put("url", current).put("loadId", loadId).put("error", receiverError)
            .put("buffering", if (image) !imageReady else if (directLive) !directReady else player.playbackState == Player.STATE_BUFFERING)
            .put("position", if (image || directLive) 0L else player.currentPosition + liveWindowOrigin())
            .put("duration", if (image || directLive || player.duration <= 0) 0L else player.duration)
            .put("playing", if (image) imagePlaying else if (directLive) directReady else player.playWhenReady).put("ended", !image && !directLive && player.playbackState == Player.STATE_ENDED)
            .put("tracks", JSONArray(if (image || directLive) emptyList() else player.currentTracks.groups.flatMapIndexed { groupIndex, group ->
                (0 until group.length).filter { group.isTrackSupported(it) }.map { index ->
                    val format = group.getTrackFormat(index)
                    // The "group:track" id uses the same indexes that apply parses. The name falls
                    // back from label to language to height such as "720p", then to a numbered
                    // string.
                    JSONObject().put("id", "$groupIndex:$index").put("type", group.type)
                        .put("name", format.label ?: format.language ?: if (format.height > 0) "${format.height}p" else getString(R.string.track, index + 1))
                        .put("selected", group.isTrackSelected(index))
                }
            }))
        // The event goes out on the IO dispatcher, so report does not wait for the server.
        send(event)
    }

    /**
     * Posts the event and ignores the result. Errors are swallowed by runCatching and the response
     * is closed. Nothing is sent before pairing.
     */
    private fun send(event: JSONObject) { if (base.isBlank()) return; scope.launch(Dispatchers.IO) { runCatching { http.newCall(Request.Builder().url("$base/event").post(event.toString().toRequestBody("application/json".toMediaType())).build()).execute().close() } } }
    /**
     * After coming back to the foreground, revision -1 makes the first poll apply the full state
     * again.
     */
    override fun onStart() { super.onStart(); if (base.isNotBlank()) { revision = -1; poll?.cancel(); poll = scope.launch { pollState() } } }
    /**
     * Stops polling and live decoding and pauses the player, then sends one last status so the
     * server sees the paused state.
     */
    override fun onStop() { super.onStop(); poll?.cancel(); stopDirect(); player.pause(); report() }
    /**
     * closed is set before anything else so that pending callbacks back out. Discovery is stopped
     * only if a manager was ever obtained. Coroutines are cancelled before the player is released.
     */
    override fun onDestroy() { closed = true; nsd?.let { LocalNsd.use(applicationContext) { manager -> manager.stopServiceDiscovery(discovery) } }; poll?.cancel(); stopDirect(); scope.cancel(); player.release(); super.onDestroy() }

    /**
     * Only services whose names start with one of the two checked prefixes are resolved. The
     * resolver receives this activity so it can fill in the device list.
     */
    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            if (closed || !(info.serviceName.startsWith("PrismaCast ") || info.serviceName.startsWith("Cast "))) return
            nsd?.resolveService(info, DiscoveredServiceResolver(this@ReceiverActivity))
        }
        // These callbacks only track whether discovery is running. Nothing is retried when start
        // or stop fails.
        override fun onDiscoveryStarted(type: String) { discovering = true }
        override fun onDiscoveryStopped(type: String) { discovering = false }
        override fun onStartDiscoveryFailed(type: String, error: Int) { discovering = false }
        override fun onStopDiscoveryFailed(type: String, error: Int) { discovering = false }
        override fun onServiceLost(info: NsdServiceInfo) { }
    }
}
