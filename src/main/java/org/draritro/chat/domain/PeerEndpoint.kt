/*
 * Sealed, so every endpoint is exactly Wifi or Bluetooth, and a when over it can be exhaustive
 * without an else branch.
 */
package org.draritro.chat.domain

sealed interface PeerEndpoint {
    data class Wifi(
        val host: String,
        val port: Int,
        val localBindAddress: String? = null,
        val networkHandle: Long? = null,
    ) : PeerEndpoint

    data class Bluetooth(
        val deviceAddress: String,
        val deviceName: String?,
        val serviceUuid: String,
    ) : PeerEndpoint
}
