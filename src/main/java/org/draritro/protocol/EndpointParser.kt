/*
 * Parses a host with an optional port into a WifiEndpoint, throwing ProtocolException on any
 * rejection. It accepts a bracketed IPv6 literal with optional ':port', 'host:port' when exactly
 * one colon appears, or a bare host. When no port is written, it uses separatePort and then
 * DraritroProtocol.DEFAULT_PORT. InetAddress checks IP literals, and any other name must match the
 * hostname pattern after IDN conversion.
 */
package org.draritro.protocol

import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress

object EndpointParser {
    /**
     * At most 253 characters in all, made of dot-separated labels of 1 to 63 letters, digits or
     * hyphens, none starting or ending with a hyphen.
     */
    private val hostname = Regex("^(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

    fun parse(raw: String, separatePort: Int? = null): WifiEndpoint {
        if (raw != raw.trim() || raw.any { it.isISOControl() }) throw ProtocolException("Whitespace and control characters are forbidden")
        var port = separatePort ?: DraritroProtocol.DEFAULT_PORT
        val host: String
        if (raw.startsWith("[")) {
            val close = raw.indexOf(']')
            // A missing ']' gives -1, and "[]" gives 1, so both fail here.
            if (close < 2) throw ProtocolException("Invalid bracketed IPv6")
            host = raw.substring(1, close)
            if (close + 1 < raw.length) {
                if (raw[close + 1] != ':') throw ProtocolException("Invalid endpoint")
                port = raw.substring(close + 2).toIntOrNull() ?: throw ProtocolException("Invalid port")
            }
        } else if (raw.count { it == ':' } == 1) {
            val parts = raw.split(':', limit = 2)
            host = parts[0]
            port = parts[1].toIntOrNull() ?: throw ProtocolException("Invalid port")
        } else host = raw
        if (port !in 1..65535) throw ProtocolException("Port out of range")
        // Only IP literals are turned into addresses; anything else is checked as a hostname
        val parsed = runCatching { if (':' in host || host.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))) InetAddress.getByName(host.substringBefore('%')) else null }.getOrNull()
        if (host.contains(':') && parsed !is Inet6Address) throw ProtocolException("Invalid IPv6")
        if (parsed == null && !hostname.matches(IDN.toASCII(host))) throw ProtocolException("Invalid hostname")
        return WifiEndpoint(host, port)
    }
}
