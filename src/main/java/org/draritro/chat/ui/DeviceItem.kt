/*
 * Pairs a device address with a name that may be null.
 */
package org.draritro.chat.ui

data class DeviceItem(
    val name: String?,
    val address: String
)
