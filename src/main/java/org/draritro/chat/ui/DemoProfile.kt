/*
 * Describes a peer by display name, peer id, initials and online flag.
 */
package org.draritro.chat.ui

data class DemoProfile(
    val name: String,
    val peerId: String,
    val initials: String,
    val isOnline: Boolean
)
