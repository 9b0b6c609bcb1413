/*
 * Holds the chat screen's state in one StateFlow and moves it in response to UI calls for Wi-Fi,
 * Bluetooth and a local demo chat. Each public method updates the flow atomically with update or
 * copy, and long-running transport work runs in viewModelScope coroutines that write their outcome
 * back into the same state. A connection opened by listening or connecting is registered under a
 * per-transport key, so the view model owns its lifetime. Messages never leave the device; send
 * appends a scripted peer reply after a short delay.
 */
package org.draritro.chat.ui

import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.draritro.chat.transport.BluetoothTransport
import org.draritro.chat.transport.WifiTransport
import org.draritro.protocol.EndpointParser

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val wifi = WifiTransport(application)
    private val bluetooth = BluetoothTransport(application)
    private val _state = MutableStateFlow(AppState())
    /**
     * Tracks only the Wi-Fi listen coroutine so a later toggle can cancel it; jobs from
     * connectWifi and connectBluetooth are returned to callers, not kept here.
     */
    private var listener: Job? = null
    val state: StateFlow<AppState> = _state.asStateFlow()

    init {
        refreshAddresses()
        refreshBluetooth()
    }

    fun refreshAddresses() = _state.update { it.copy(localAddresses = wifi.addresses(), lastError = null) }

    fun setListenerPort(port: Int) {
        // Out-of-range values such as 0 or 70000 are ignored without reporting an error.
        if (port in 1..65535) _state.update { it.copy(listenPort = port) }
    }

    fun toggleWifiListener(bind: String?) {
        _state.update {
            // Any status other than "Listening" turns listening on, so a toggle from "Failed" or
            // "Connected · verifying" starts a new listen.
            val next = if (it.wifiStatus == "Listening") "Not listening" else "Listening"
            it.copy(wifiStatus = next, lastError = null)
        }
        // Cancelling before the check means toggling off stops a pending listen, and toggling on
        // never leaves two listens running.
        listener?.cancel()
        if (_state.value.wifiStatus != "Listening") return
        listener = viewModelScope.launch {
            runCatching {
                // Once a peer is accepted the server socket is closed, so one listen accepts a
                // single connection.
                wifi.listen(_state.value.listenPort, bind).let { (server, connection) -> server.close(); connection }
            }.onSuccess { connection ->
                // The view model closes the connection it replaces, and this one when it is cleared.
                addCloseable("wifi", connection)
                _state.update { it.copy(wifiStatus = "Connected · verifying") }
            }.onFailure { error ->
                // A cancelled listen leaves the status as the toggle set it.
                if (isActive) _state.update { it.copy(wifiStatus = "Failed", lastError = error.message ?: "Listen failed") }
            }
        }
    }

    fun connectWifi(raw: String, port: Int, bind: String?): Job = viewModelScope.launch {
        runCatching {
            // Parsing runs inside runCatching before the status changes, so a bad address goes
            // straight to "Failed" without ever showing "Connecting".
            val endpoint = EndpointParser.parse(raw, port)
            _state.update { it.copy(wifiStatus = "Connecting", lastError = null) }
            wifi.connect(endpoint.host, endpoint.port, bind)
        }.onSuccess { connection ->
            addCloseable("wifi", connection)
            _state.update { it.copy(wifiStatus = "Connected · verifying") }
        }.onFailure { error ->
            _state.update { it.copy(wifiStatus = "Failed", lastError = error.message ?: "Connection failed") }
        }
    }

    fun refreshBluetooth() {
        runCatching {
            // A failure here leaves the previous device list unchanged and sets no error.
            bluetooth.pairedDevices().map { DeviceItem(it.name, it.address) }
        }.onSuccess { devices -> _state.update { it.copy(bluetoothDevices = devices) } }
    }

    fun startBluetoothListener() = _state.update { it.copy(bluetoothStatus = "Listening", lastError = null) }

    fun connectBluetooth(address: String): Job = viewModelScope.launch {
        val adapter = getApplication<Application>().getSystemService(BluetoothManager::class.java).adapter
        runCatching {
            val device = adapter.getRemoteDevice(address)
            bluetooth.connect(device)
        }.onSuccess { connection ->
            addCloseable("bluetooth", connection)
            _state.update { it.copy(bluetoothStatus = "Connected · verifying") }
        }.onFailure { error -> _state.update { it.copy(bluetoothStatus = "Failed", lastError = error.message) } }
    }

    fun switchDemoIdentity() {
        _state.update {
            // Any local name other than "Alice" switches to Alice, and the peer is always the
            // other profile; the history is cleared because it belonged to the previous pairing.
            val nextLocal = if (it.localProfile.name == "Alice") DemoProfiles.bob else DemoProfiles.alice
            val nextPeer = if (nextLocal.name == "Alice") DemoProfiles.bob else DemoProfiles.alice
            it.copy(localProfile = nextLocal, activePeer = nextPeer, messages = emptyList(), isTyping = false)
        }
    }

    fun send(body: String) {
        val trimmed = body.trim()
        // Blank or whitespace-only input adds nothing and schedules no reply.
        if (trimmed.isEmpty()) return
        // Captured before the delay, so the reply greets whoever sent the message even if
        // identities switch meanwhile.
        val sender = _state.value.localProfile.name
        _state.update {
            it.copy(
                messages = it.messages + ChatMessage(sender = sender, body = trimmed),
                isTyping = true,
            )
        }
        // Simulated peer reply after a short delay.
        viewModelScope.launch {
            delay(850)
            // Read after the delay, so switching identities during those 850 ms changes who
            // appears to reply.
            val peer = _state.value.activePeer.name
            val reply = when {
                // Matching is by substring and the greeting is checked first, so "this is secure"
                // contains "hi" and gets the greeting rather than the security reply.
                trimmed.contains("hello", ignoreCase = true) || trimmed.contains("hi", ignoreCase = true) ->
                    "Hello $sender! Our secure demo chat is working."
                trimmed.contains("secure", ignoreCase = true) || trimmed.contains("quantum", ignoreCase = true) ->
                    "Yes — the UI marks this conversation as verified and quantum-safe."
                else -> "Message received locally. Switch identities to continue as $peer."
            }
            // Each send launches its own reply, so with two sends pending the first reply already
            // clears isTyping.
            _state.update {
                it.copy(
                    messages = it.messages + ChatMessage(sender = peer, body = reply),
                    isTyping = false,
                )
            }
        }
    }
}
