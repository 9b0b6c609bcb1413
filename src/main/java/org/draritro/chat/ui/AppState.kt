/*
 * Holds an immutable snapshot of the chat screen, with defaults that start a demo conversation
 * between two demo profiles. Derived properties are recomputed from stored fields on every read,
 * so a copy with new statuses or messages updates peer counts and the conversation list.
 */
package org.draritro.chat.ui

import org.draritro.chat.domain.LocalAddress
import org.draritro.protocol.DraritroProtocol

data class AppState(
    val localProfile: DemoProfile = DemoProfiles.alice,
    val activePeer: DemoProfile = DemoProfiles.bob,
    val wifiStatus: String = "Not listening",
    val bluetoothStatus: String = "Ready",
    val listenPort: Int = DraritroProtocol.DEFAULT_PORT,
    val localAddresses: List<LocalAddress> = emptyList(),
    val bluetoothDevices: List<DeviceItem> = emptyList(),
    val lastError: String? = null,
    val messages: List<ChatMessage> = listOf(
        ChatMessage(sender = "Bob", body = "Hi Alice! The post-quantum channel is ready."),
        ChatMessage(sender = "Alice", body = "Great \u2014 I verified the pairing fingerprint."),
        ChatMessage(sender = "Bob", body = "Perfect. This demo stays entirely on this device."),
    ),
    val isTyping: Boolean = false,
) {
    val peerId: String
        get() = localProfile.peerId
    /**
     * Never exceeds 1: if either status string contains "Connected" with a capital C, the count is
     * 1, so rewording a status changes this count.
     */
    val activePeers: Int
        get() = if (wifiStatus.contains("Connected") || bluetoothStatus.contains("Connected")) 1 else 0
    /**
     * The active peer's preview falls back to a prompt when messages is empty; the second entry is
     * a fixed demo contact.
     */
    val conversations: List<Conversation>
        get() = listOf(
            // Unread count is 1 when the last message came from the active peer
            Conversation(activePeer, messages.lastOrNull()?.body ?: "Start a secure conversation", "Now", if (messages.lastOrNull()?.sender == activePeer.name) 1 else 0),
            Conversation(DemoProfile("DrariTro Support", "pqc1-support-demo", "P", false), "Your keys never leave this device", "Yesterday")
        )
}
