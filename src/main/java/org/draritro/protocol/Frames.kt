/*
 * Reads and writes length-prefixed frames: a 4-byte big-endian size followed by canonical JSON.
 * Both directions require the frame's "type" to be in DraritroProtocol.types and the size to lie
 * between 1 and MAX_FRAME_SIZE. write validates before encoding, and read validates after parsing.
 */
package org.draritro.protocol

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

object Frames {
    fun write(output: OutputStream, frame: JsonObject) {
        validateFrame(frame)
        val payload = CanonicalJson.encode(frame)
        if (payload.isEmpty() || payload.size > DraritroProtocol.MAX_FRAME_SIZE) throw ProtocolException("Invalid frame size")
        // ByteBuffer is big-endian by default, so a 300-byte payload gets the prefix 00 00 01 2C.
        output.write(ByteBuffer.allocate(4).putInt(payload.size).array())
        output.write(payload)
        output.flush()
    }

    fun read(input: InputStream): JsonObject {
        val size = ByteBuffer.wrap(readExactly(input, 4)).int
        // The prefix is read as a signed int, so a first byte of 0x80 or above yields a negative
        // size and is rejected.
        if (size <= 0 || size > DraritroProtocol.MAX_FRAME_SIZE) throw ProtocolException("Invalid frame size: $size")
        return CanonicalJson.parse(readExactly(input, size)).also(::validateFrame)
    }

    private fun validateFrame(frame: JsonObject) {
        val type = frame["type"]?.jsonPrimitive?.contentOrNull
        if (type !in DraritroProtocol.types) throw ProtocolException("Unsupported message type: $type")
    }

    private fun readExactly(input: InputStream, length: Int): ByteArray {
        val out = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // read may return fewer bytes than requested, so the loop continues until the buffer
            // is full. A -1 before that ends the frame early.
            val read = input.read(out, offset, length - offset)
            if (read < 0) throw EOFException("EOF inside frame")
            offset += read
        }
        return out
    }
}
