/*
 * Finds the device's Wi-Fi network and opens TCP chat streams either by dialing out or by
 * accepting one incoming peer. Outgoing sockets come from that Network's socket factory, and
 * hostnames resolve through the same Network. Listening uses a plain ServerSocket. Both paths wrap
 * the socket's streams in a WIFI_TCP StreamConnection whose close closes that socket.
 */
package org.draritro.chat.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.draritro.chat.domain.LocalAddress
import org.draritro.chat.domain.PeerEndpoint
import org.draritro.chat.domain.TransportType

/**
 * Wi-Fi transport that uses strictly the Wi-Fi transport.
 * Outgoing chat streams are bound to the Android Network's socket factory.
 */
class WifiTransport(private val context: Context) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Finds a Network that has TRANSPORT_WIFI, no cellular fallback masking.
     */
    fun wifiNetwork(): Network? {
        // Returns the first network in allNetworks order that has Wi-Fi transport. Networks whose
        // capabilities are null are skipped.
        return cm.allNetworks.firstOrNull { n ->
            val nc = cm.getNetworkCapabilities(n) ?: return@firstOrNull false
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }

    /**
     * Enumeration of local link addresses on the Wi-Fi network.
     */
    fun addresses(n: Network? = wifiNetwork()): List<LocalAddress> {
        n ?: return emptyList()
        val lp = cm.getLinkProperties(n) ?: return emptyList()
        return lp.linkAddresses.mapNotNull { la ->
            val addr = la.address
            // Wildcard, loopback and multicast addresses are dropped.
            if (addr.isAnyLocalAddress || addr.isLoopbackAddress || addr.isMulticastAddress) return@mapNotNull null
            val host = addr.hostAddress ?: return@mapNotNull null
            // Only a link-local address whose text contains a colon, such as fe80::1, is flagged;
            // IPv4 169.254.x.x is not.
            LocalAddress(host, la.prefixLength, lp.interfaceName, isIpv6LinkLocal = addr.isLinkLocalAddress && host.contains(':'))
        }
    }

    suspend fun connect(host: String, port: Int, bind: String? = null): TransportConnection = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when no Wi-Fi network is found.
        val n = wifiNetwork() ?: error("No eligible Wi-Fi network")
        val sock = n.socketFactory.createSocket()
        // Port 0 lets the OS choose the local port. Binding must happen before connect.
        bind?.let { sock.bind(InetSocketAddress(it, 0)) }
        // Only the first resolved address is tried.
        val addr = n.getAllByName(host).first()
        // The timeout is ten seconds, in milliseconds.
        sock.connect(InetSocketAddress(addr, port), 10_000)
        StreamConnection(
            TransportType.WIFI_TCP,
            PeerEndpoint.Wifi(host, port, bind, n.networkHandle),
            sock.getInputStream(),
            sock.getOutputStream(),
            onClose = sock::close
        )
    }

    suspend fun listen(port: Int, bind: String? = null): Pair<ServerSocket, TransportConnection> = withContext(Dispatchers.IO) {
        val srv = ServerSocket()
        // Set before bind so that a recently closed port can be bound again.
        srv.reuseAddress = true
        srv.bind(InetSocketAddress(bind ?: "0.0.0.0", port))
        // Blocks until one peer connects. The server socket stays open and is returned; the
        // connection's onClose closes only the accepted socket.
        val s = srv.accept()
        srv to StreamConnection(
            TransportType.WIFI_TCP,
            PeerEndpoint.Wifi(s.inetAddress.hostAddress ?: "unknown", s.port),
            s.getInputStream(),
            s.getOutputStream(),
            onClose = s::close
        )
    }
}
