/*
 * Value type for a peer's identity, whose trust defaults to UNVERIFIED when not given.
 */
package org.draritro.chat.domain

data class Peer(
    val peerId: String,
    val displayName: String,
    val fingerprint: String,
    val trust: TrustState = TrustState.UNVERIFIED,
)
