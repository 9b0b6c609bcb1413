/*
 * Eight connection states, with established sessions split by whether the peer is verified.
 */
package org.draritro.chat.domain

enum class ConnectionState {
    IDLE,
    LISTENING,
    CONNECTING,
    HANDSHAKING,
    ESTABLISHED_UNVERIFIED,
    ESTABLISHED_VERIFIED,
    FAILED,
    CLOSED,
}
