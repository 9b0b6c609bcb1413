/*
 * Output of deriveSession: session id, pairing pin, ordered peer ids, and per-direction AEAD keys
 * and nonce prefixes.
 */
package org.draritro.protocol

data class SessionMaterial(
    val sessionId: String,
    val pairingPin: String,
    val lowPeerId: String,
    val highPeerId: String,
    val keyLowToHigh: ByteArray,
    val keyHighToLow: ByteArray,
    val nonceLowToHigh: ByteArray,
    val nonceHighToLow: ByteArray
)
