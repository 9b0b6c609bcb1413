/*
 * Derives peer identifiers, fingerprints and per-session keys from public keys and shared secrets,
 * and seals or opens messages with AES-GCM. deriveSession feeds two shared secrets through hkdf
 * with the handshake transcript as salt to get a master key, then expands it into one key and one
 * 4-byte nonce prefix per direction. nonce joins such a prefix with a positive counter into the
 * 12-byte value that encrypt and decrypt pass to the cipher. Master and intermediate HKDF buffers
 * are zeroed once used.
 */
package org.draritro.protocol

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

object ProtocolCrypto {
    fun sha256(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)

    fun peerId(ed25519Public: ByteArray, mlDsaPublic: ByteArray): String {
        val digest = sha256("draritro-peer-id".toByteArray() + ed25519Public + mlDsaPublic)
        // The id keeps only the first 14 digest bytes, Base64Url-encoded behind a fixed prefix.
        return "pqc1-" + Base64Url.encode(digest.copyOf(14))
    }

    fun fingerprint(ed25519Public: ByteArray, mlDsaPublic: ByteArray): String {
        val digest = sha256(ed25519Public + mlDsaPublic)
        // A 32-byte digest gives 64 hex characters, shown as 16 four-character groups joined by
        // dashes.
        return "SHA256:" + digest.joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    // HKDF with HMAC-SHA256; a missing salt is replaced by 32 zero bytes.
    fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt ?: ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // Each block is HMAC over the previous block, info and a one-byte counter; a 32-byte
        // request takes one block, a 4-byte request one truncated block.
        while (offset < length) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val copy = min(previous.size, length - offset)
            previous.copyInto(output, offset, 0, copy)
            offset += copy
            counter++
        }
        prk.fill(0)
        previous.fill(0)
        return output
    }

    fun deriveSession(
        local: String,
        remote: String,
        xSecret: ByteArray,
        kemSecret: ByteArray,
        transcript: ByteArray
    ): SessionMaterial {
        // Ordering the ids by string comparison lets both peers derive identical material
        // whichever side runs this.
        val low = minOf(local, remote)
        val high = maxOf(local, remote)
        val master = hkdf(xSecret + kemSecret, transcript, "${DraritroProtocol.LABEL}/session-master".toByteArray(), 32)
        val sessionDigest = sha256("draritro/1.0/session-id".toByteArray() + transcript + low.toByteArray() + high.toByteArray())
        val pinDigest = sha256("draritro/1.0/pairing-pin".toByteArray() + transcript + low.toByteArray() + high.toByteArray())
        // Nine-digit pin from the first 8 digest bytes, read as an unsigned number.
        val pinValue = java.lang.Long.remainderUnsigned(ByteBuffer.wrap(pinDigest, 0, 8).long, 1_000_000_000L)
        // A value such as 1234567 pads to "001234567" and is shown as "001-234-567".
        val pin = pinValue.toString().padStart(9, '0')
        return SessionMaterial(
            sessionId = "sess_${Base64Url.encode(sessionDigest.copyOf(16))}",
            pairingPin = "${pin.take(3)}-${pin.substring(3, 6)}-${pin.takeLast(3)}",
            lowPeerId = low,
            highPeerId = high,
            keyLowToHigh = derive(master, "aead", low, high, 32),
            keyHighToLow = derive(master, "aead", high, low, 32),
            nonceLowToHigh = derive(master, "nonce", low, high, 4),
            nonceHighToLow = derive(master, "nonce", high, low, 4)
        ).also { master.fill(0) }
    }

    /**
     * The info string names sender and receiver, so each direction gets a different key and nonce
     * prefix.
     */
    private fun derive(master: ByteArray, kind: String, sender: String, receiver: String, size: Int): ByteArray =
        hkdf(master, null, "draritro/1.0/$kind/$sender->$receiver".toByteArray(), size)

    fun nonce(prefix: ByteArray, counter: Long): ByteArray {
        // The result is 12 bytes: the 4-byte prefix plus the counter as 8 big-endian bytes, so
        // counter 1 ends in 00…01.
        require(prefix.size == 4 && counter > 0)
        return prefix + ByteBuffer.allocate(8).putLong(counter).array()
    }

    fun encrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key, nonce, plaintext, aad)

    fun decrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, nonce, ciphertext, aad)

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag covers data and aad; decryption throws if either was altered.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }.doFinal(data)
}
