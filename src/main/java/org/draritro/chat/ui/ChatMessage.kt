/*
 * Holds one chat message; the id and timestamp default to a fresh random UUID and the current
 * time.
 */
package org.draritro.chat.ui

import java.time.Instant
import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: String,
    val body: String,
    val timestamp: Instant = Instant.now(),
    val delivered: Boolean = true
)
