/*
 * Handles results of network service discovery: each resolved service that has a host address
 * becomes one button, added on the UI thread. Tapping it fills in the address field and moves
 * focus to the code field. Resolve failures are ignored.
 */
package app.cast.receiver

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class DiscoveredServiceResolver(private val activity: ReceiverActivity) : NsdManager.ResolveListener {
    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
    }

    override fun onServiceResolved(info: NsdServiceInfo) {
        info.host?.hostAddress?.let { host ->
            activity.runOnUiThread {
                if (activity.closed) return@runOnUiThread
                // Adding to the resolved set returns false for a host:port already seen, so a
                // service resolved twice adds one button.
                if (activity.resolved.add("$host:${info.port}")) {
                    activity.devices.addView(activity.button(info.serviceName) {
                        activity.address.setText("$host:${info.port}")
                        activity.code.requestFocus()
                    })
                }
            }
        }
    }
}
