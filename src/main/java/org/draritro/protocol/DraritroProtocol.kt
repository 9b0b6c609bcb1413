/*
 * Holds fixed protocol constants: version label, default port, size limits in bytes (2 MiB per
 * frame, 64 KiB per message body), the suite string, and the frame types Frames accepts.
 */
package org.draritro.protocol

object DraritroProtocol {
    const val VERSION = "1.0"
    const val LABEL = "draritro/1.0"
    const val DEFAULT_PORT = 7443
    const val MAX_FRAME_SIZE = 2 * 1024 * 1024
    const val MAX_MESSAGE_BODY = 64 * 1024
    const val SUITE = "X25519+ML-KEM-768/Ed25519+ML-DSA-65/AES-256-GCM"
    val types = setOf("draritro.hello_init.v1", "draritro.hello_resp.v1", "draritro.msg.v1", "draritro.ack.v1", "draritro.ping.v1", "draritro.pong.v1", "draritro.error.v1", "draritro.plaintext_message.v1")
}
