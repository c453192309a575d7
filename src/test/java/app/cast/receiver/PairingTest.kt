/*
 * Robolectric tests of how the receiver finds a server, pairs with it and keeps it in view. Each
 * test starts ReceiverActivity with startReceiver, then connects or pairs against a TestServer
 * that answers /pair, /s/state and /s/event. It then steps the main looper with runUntil or runFor
 * and checks the form, the status line, or the requests and events the server recorded.
 */
package app.cast.receiver

import android.net.nsd.NsdServiceInfo
import android.widget.Button
import app.cast.network.LocalNsd
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WindowSurfaceView::class])
class PairingTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own MockWebServer,
     * which close shuts down afterwards.
     */
    private val server = TestServer()

    @After fun close() = server.web.shutdown()

    /**
     * Builds an unresolved service with no host or port, of the type the receiver browses for.
     */
    private fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_castroom._tcp." }

    @Test fun discoveryResolvesCastServersIntoButtons() {
        val controller = startReceiver()
        val activity = controller.get()
        // This is a lambda so that LocalNsd.current is read again on each call; it gives an empty
        // list until the receiver has set a discovery up.
        val discoveries = { LocalNsd.current?.let { shadowOf(it).getDiscoveryListeners("_castroom._tcp.") }.orEmpty() }
        val resolves = { info: NsdServiceInfo -> shadowOf(LocalNsd.current).getResolveListeners(info).orEmpty() }
        assertTrue(runUntil { discoveries().isNotEmpty() })
        val discovery = discoveries().last()
        val other = service("Printer")
        // The test expects a service named "Printer" to get no resolve request.
        discovery.onServiceFound(other)
        assertTrue(resolves(other).isEmpty())
        val found = service("Cast Living room")
        // The same service is found and resolved twice, and only one button may result, so a
        // repeated server must not add a second entry.
        repeat(2) {
            discovery.onServiceFound(found)
            // The resolved info is a fresh object carrying the host and port that the button is
            // expected to fill in.
            val resolved = service("Cast Living room").apply { host = InetAddress.getByName("127.0.0.1"); port = 8765 }
            resolves(found).last().onServiceResolved(resolved)
            runFor(20)
        }
        assertEquals(1, activity.devices.childCount)
        val button = activity.devices.getChildAt(0) as Button
        assertEquals("Cast Living room", button.text)
        // Clicking the button is expected to copy host:port into the address field and move the
        // focus on to the code, so only the code is left to type.
        button.performClick()
        assertEquals("127.0.0.1:8765", activity.address.text.toString())
        assertTrue(activity.code.hasFocus())
        // Destroying the activity must unregister its discovery listener, which the shadow then no
        // longer lists.
        controller.pause().stop().destroy()
        assertTrue(runUntil { discovery !in discoveries() })
    }

    @Test fun pairingAnnouncesTheReceiverAndPolls() {
        val activity = startReceiver().get()
        activity.pair(server)
        // The form hides once pairing has succeeded, and the capabilities of the hello announce
        // video.
        assertFalse(activity.formShown)
        val hello = server.events("hello").first()
        assertTrue(hello.getJSONArray("capabilities").toString().contains("\"video\""))
        assertTrue(runUntil { server.paths.count { it == "/s/state" } >= 2 })
    }

    @Test fun wrongCodesAndAddressesAreRefused() {
        val activity = startReceiver().get()
        // Five digits, and six characters that include a letter, are both refused before any
        // request is made.
        for (code in listOf("12345", "12a456")) {
            activity.connect(server.address, code)
            assertEquals("The code has exactly 6 digits.", activity.status)
        }
        // The test refuses an address with no port, with a path, with user info, or empty; the
        // requestCount check after the loop shows that none of these reached the server.
        for (address in listOf("127.0.0.1", "${server.address}/path", "user@${server.address}", "")) {
            activity.connect(address, "123456")
            assertEquals("Enter the address as host:port.", activity.status)
        }
        assertEquals(0, server.web.requestCount)
        activity.connect(server.address, "654321")
        // "Pairing…" is checked before the looper runs, so connect must set it at once; the wrong
        // code 654321 then gets a 403 from TestServer.
        assertEquals("Pairing…", activity.status)
        assertTrue(runUntil { activity.status == "The code was refused or has expired." })
        // Once the server is shut down, even the right code fails as unreachable, and the form
        // stays on screen.
        server.web.shutdown()
        activity.connect(server.address, "123456")
        assertTrue(runUntil { activity.status == "The server cannot be reached." })
        assertTrue(activity.formShown)
    }

    @Test fun pollingAppliesNewRevisionsAndReportsEachPoll() {
        val activity = startReceiver().get()
        // With receiverReady false, the receiver is expected to keep sending hellos next to its
        // heartbeats, which is why the test waits for three hellos.
        server.state = JSONObject().put("revision", 1).put("receiverReady", false)
        activity.pair(server)
        assertTrue(runUntil { server.events("heartbeat").size >= 2 && server.events("hello").size >= 3 })
        // The content changes but the revision stays at 1, so for 1.2 s no status may be posted:
        // only a new revision is applied.
        server.state = JSONObject().put("revision", 1).put("receiverReady", true).put("url", server.url("a.png")).put("mime", "image/png")
        runFor(1200)
        assertTrue(server.events("status").isEmpty())
        // Copying through toString before the put leaves the object being served untouched, and
        // the volatile field then swaps in the new one.
        server.state = JSONObject(server.state.toString()).put("revision", 2)
        assertTrue(runUntil { server.lastStatus()?.getString("url") == server.url("a.png") })
        val status = server.events("status").size
        runFor(1200)
        assertTrue(server.events("status").size >= status + 2)
    }

    @Test fun sixFailedPollsBringTheFormBack() {
        val activity = startReceiver().get()
        activity.pair(server)
        // From here every poll gets a 500. Two seconds of failures do not yet bring the form back,
        // but within the ten seconds of runUntil it must return with the lost message.
        server.stateCode = 500
        runFor(2000)
        assertFalse(activity.formShown)
        assertTrue(runUntil { activity.formShown })
        assertEquals("The connection to the server was lost.", activity.status)
    }
}
