/*
 * Names two transports, TCP over Wi-Fi and Bluetooth RFCOMM.
 */
package org.draritro.chat.domain

enum class TransportType { WIFI_TCP, BLUETOOTH_RFCOMM }
