/*
 * Turns JSON trees into a deterministic byte form and parses incoming bytes back into objects.
 * encode walks the tree recursively through appendCanonical, sorting object keys, adding no
 * whitespace and rejecting numbers written with a decimal point or exponent. parse requires bytes
 * that round-trip as UTF-8 and a top-level JSON object, and maps every failure to
 * ProtocolException.
 */
package org.draritro.protocol

import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

object CanonicalJson {
    private val parser = Json { isLenient = false; allowSpecialFloatingPointValues = false }

    fun encode(element: JsonElement): ByteArray {
        val out = StringBuilder()
        appendCanonical(out, element)
        return out.toString().toByteArray(StandardCharsets.UTF_8)
    }

    fun parse(bytes: ByteArray): JsonObject {
        val text = String(bytes, StandardCharsets.UTF_8)
        // Bytes that do not survive a UTF-8 round trip are not valid UTF-8
        if (!text.toByteArray(StandardCharsets.UTF_8).contentEquals(bytes)) throw ProtocolException("Invalid UTF-8")
        return try {
            parser.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw ProtocolException("Frame is not a JSON object", e)
        }
    }

    // Objects are written with keys sorted and without whitespace
    private fun appendCanonical(out: StringBuilder, element: JsonElement) {
        when (element) {
            is JsonNull -> out.append("null")
            is JsonPrimitive -> {
                // A primitive that is neither a string nor a boolean and contains '.', 'e' or 'E'
                // counts as a float, so 1.0 and 1e3 are refused while 10 passes.
                if (!element.isString && element.booleanOrNull == null && (element.content.contains('.') || element.content.contains('e', ignoreCase = true))) {
                    throw ProtocolException("Floating-point values are forbidden")
                }
                // The library quotes and escapes strings; numbers and booleans keep their literal
                // text.
                out.append(Json.encodeToString(JsonPrimitive.serializer(), element))
            }
            is JsonArray -> element.joinTo(out, ",", "[", "]") { StringBuilder().also { b -> appendCanonical(b, it) }.toString() }
            is JsonObject -> element.entries.sortedBy { it.key }.joinTo(out, ",", "{", "}") { (key, value) ->
                StringBuilder().also { b -> b.append(Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(key))).append(':'); appendCanonical(b, value) }.toString()
            }
        }
    }
}
