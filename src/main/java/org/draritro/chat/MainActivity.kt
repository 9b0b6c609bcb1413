package org.draritro.chat

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.draritro.chat.ui.AppState
import org.draritro.chat.ui.AppViewModel

/**
 * The launcher: shows one Screen at a time with the framework's own views, built in code, and
 * redraws it whenever AppViewModel's state changes.
 */
class MainActivity : Activity() {
    private val scope = MainScope()
    // Clearing the store at destroy cancels the view model's work and closes its connections.
    private val viewModels = ViewModelStore()
    private lateinit var vm: AppViewModel
    private lateinit var content: LinearLayout
    private var screen = Screen.CHATS
    // Fields are kept across redraws, so typed text survives a state change.
    private lateinit var messageField: EditText
    private lateinit var portField: EditText
    private lateinit var hostField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        vm = AppViewModel(application).also { viewModels.put("main", it) }
        messageField = field("Message")
        portField = field("Port")
        hostField = field("Host")
        val nav = LinearLayout(this)
        mapOf("Chats" to Screen.CHATS, "Connections" to Screen.CONNECTIONS, "Settings" to Screen.SETTINGS)
            .forEach { (label, target) -> nav.addView(button(label) { show(target) }) }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(nav); addView(content) }
        setContentView(ScrollView(this).apply { addView(root) })
        scope.launch { vm.state.collect(::render) }
    }

    override fun onDestroy() {
        scope.cancel()
        viewModels.clear()
        super.onDestroy()
    }

    private fun show(target: Screen) {
        screen = target
        render(vm.state.value)
    }

    private fun render(s: AppState) {
        content.removeAllViews()
        when (screen) {
            Screen.CHATS -> s.conversations.forEach { c ->
                val unread = if (c.unread > 0) " (${c.unread})" else ""
                text("${c.peer.name} · ${c.preview} · ${c.time}$unread") {
                    if (c.peer == s.activePeer) show(Screen.CHAT)
                }
            }
            Screen.CHAT -> {
                text(s.activePeer.name)
                if (s.isTyping) text("typing…")
                s.messages.forEach { text("${it.sender}: ${it.body}") }
                content.addView(messageField)
                content.addView(button("Send") {
                    vm.send(messageField.text.toString())
                    messageField.text.clear()
                })
            }
            Screen.CONNECTIONS -> {
                text("Active peers: ${s.activePeers}")
                text("Wi-Fi: ${s.wifiStatus}")
                s.lastError?.let { text(it) }
                s.localAddresses.forEach { text("${it.address}/${it.prefixLength} ${it.interfaceName ?: ""}") }
                content.addView(portField)
                content.addView(button("Set port") { portField.text.toString().toIntOrNull()?.let(vm::setListenerPort) })
                content.addView(button("Listen on Wi-Fi") { vm.toggleWifiListener(null) })
                content.addView(hostField)
                content.addView(button("Connect") { vm.connectWifi(hostField.text.toString(), s.listenPort, null) })
                content.addView(button("Refresh addresses") { vm.refreshAddresses() })
                text("Bluetooth: ${s.bluetoothStatus}")
                s.bluetoothDevices.forEach { d -> text(d.name ?: d.address) { vm.connectBluetooth(d.address) } }
                content.addView(button("Listen on Bluetooth") { vm.startBluetoothListener() })
                content.addView(button("Refresh devices") { vm.refreshBluetooth() })
            }
            Screen.SETTINGS -> {
                text(s.localProfile.name)
                text(s.peerId)
                content.addView(button("Switch identity") { vm.switchDemoIdentity() })
            }
        }
    }

    private fun text(value: String, onClick: (() -> Unit)? = null) {
        content.addView(TextView(this).apply {
            text = value
            onClick?.let { setOnClickListener { _ -> it() } }
        })
    }

    private fun button(label: String, onClick: () -> Unit): View =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun field(hint: String) = EditText(this).apply { this.hint = hint }
}
