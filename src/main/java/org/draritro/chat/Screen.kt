/*
 * Names four screens as plain enum constants with no attached data.
 */
package org.draritro.chat

enum class Screen {
    CHATS, CHAT, CONNECTIONS, SETTINGS
}
