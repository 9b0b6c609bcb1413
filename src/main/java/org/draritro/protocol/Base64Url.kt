/*
 * Converts bytes to and from unpadded URL-safe Base64; decoding rejects characters outside that
 * alphabet and reports any failure as ProtocolException.
 */
package org.draritro.protocol

import java.util.Base64

object Base64Url {
    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(value: String): ByteArray {
        if (!value.matches(Regex("^[A-Za-z0-9_-]*$"))) throw ProtocolException("Malformed base64url")
        return try {
            // Restores the padding the decoder expects: a 6-character value gets (4 - 6 % 4) % 4 =
            // 2 '=' characters, an 8-character value gets none.
            Base64.getUrlDecoder().decode(value + "=".repeat((4 - value.length % 4) % 4))
        } catch (e: IllegalArgumentException) {
            throw ProtocolException("Malformed base64url", e)
        }
    }
}
