/*
 * Host and port of a Wi-Fi peer, with the port defaulting to the protocol default.
 */
package org.draritro.protocol

data class WifiEndpoint(
    val host: String,
    val port: Int = DraritroProtocol.DEFAULT_PORT
)
