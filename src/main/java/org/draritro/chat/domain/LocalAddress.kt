/*
 * Value type for a local address, its prefix length, optional interface and link-local flag.
 */
package org.draritro.chat.domain

data class LocalAddress(
    val address: String,
    val prefixLength: Int,
    val interfaceName: String?,
    val isIpv6LinkLocal: Boolean,
)
