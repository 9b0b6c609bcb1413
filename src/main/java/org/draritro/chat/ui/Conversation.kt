/*
 * Summarises one peer's conversation, with an unread count that defaults to zero.
 */
package org.draritro.chat.ui

data class Conversation(
    val peer: DemoProfile,
    val preview: String,
    val time: String,
    val unread: Int = 0
)
