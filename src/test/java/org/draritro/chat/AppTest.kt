package org.draritro.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelStore
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.draritro.chat.domain.PeerEndpoint
import org.draritro.chat.domain.TransportType
import org.draritro.chat.transport.BluetoothTransport
import org.draritro.chat.transport.TransportConnection
import org.draritro.chat.transport.WifiTransport
import org.draritro.chat.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Every text and hint on the screen, one a line. */
fun screenText(view: View): String = when (view) {
    is ViewGroup -> (0 until view.childCount).joinToString("\n") { screenText(view.getChildAt(it)) }
    is TextView -> "${view.text}${view.hint?.let { "\n$it" } ?: ""}"
    else -> ""
}

/** Runs the main Looper until the condition holds, while background threads do their work. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var device: BluetoothDevice

    @Before
    fun pairDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Pixel")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text() = screenText(window.decorView)
    private fun MainActivity.assertShows(expected: String) = assertTrue(text(), text().contains(expected))
    private fun MainActivity.view(label: String): TextView {
        fun search(v: View): TextView? = when {
            v is TextView && (v.text.toString() == label || v.hint?.toString() == label) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { search(v.getChildAt(it)) }
            else -> null
        }
        return search(window.decorView) ?: error("no view \"$label\" in:\n${text()}")
    }
    private fun MainActivity.click(label: String) {
        view(label).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun MainActivity.type(hint: String, value: String) = (view(hint) as EditText).setText(value)

    private fun clientTo(port: Int): Socket {
        repeat(500) {
            runCatching { return Socket("127.0.0.1", port) }
            Thread.sleep(10)
        }
        error("nothing listens on $port")
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun startsDraritroApplicationWithItsChannelThemeAndIcon() {
        assertTrue(app is DraritroApplication)
        assertEquals("connections", app.getSystemService(NotificationManager::class.java).getNotificationChannel("connections").id)
        assertEquals(R.style.Theme_DrariTro, app.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val activity = start()
        assertEquals(R.style.Theme_DrariTro, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
    }

    @Test
    fun chatsListShowsTheLastMessageAndOpensTheChat() {
        val activity = start()
        activity.assertShows("Bob · Perfect. This demo stays entirely on this device. · Now (1)")
        activity.assertShows("DrariTro Support · Your keys never leave this device · Yesterday")
        activity.click(activity.text().lines().first { it.startsWith("Bob ·") })
        activity.assertShows("Bob: Hi Alice! The post-quantum channel is ready.")
    }

    @Test
    fun chatSendsTrimmedMessagesAndShowsTheReplyAfter850Ms() {
        val activity = start()
        activity.click(activity.text().lines().first { it.startsWith("Bob ·") })
        activity.type("Message", "  hello ")
        activity.click("Send")
        activity.assertShows("typing…\nBob: Hi Alice!")
        activity.assertShows("Alice: hello")
        assertEquals("", activity.view("Message").text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850))
        activity.assertShows("Bob: Hello Alice! Our secure demo chat is working.")
        assertFalse(activity.text().contains("typing…"))
        val before = activity.text()
        activity.type("Message", "   ")
        activity.click("Send")
        assertEquals(before, activity.text())
    }

    @Test
    fun settingsSwitchIdentity() {
        val activity = start()
        activity.click("Settings")
        activity.assertShows("Alice\npqc1-alice-L4ZY-demo")
        activity.click("Switch identity")
        activity.assertShows("Bob\npqc1-bob-L4ZY-demo")
    }

    @Test
    fun connectionsSetPortShowAddressesAndConnectOverWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val lp = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.7.20"), 24))
        }
        shadowOf(cm).setLinkProperties(WifiTransport(app).wifiNetwork(), lp)
        ServerSocket(0).use { server ->
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            activity.click("Connections")
            activity.click("Refresh addresses")
            activity.assertShows("192.168.7.20/24 wlan0")
            activity.type("Port", "not a port")
            activity.click("Set port")
            activity.type("Port", "${server.localPort}")
            activity.click("Set port")
            activity.type("Host", "127.0.0.1")
            activity.click("Connect")
            awaitMain { activity.text().contains("Wi-Fi: Connected · verifying") }
            activity.assertShows("Active peers: 1")
            activity.type("Host", "127.0.0.1:0")
            activity.click("Connect")
            awaitMain { activity.text().contains("Wi-Fi: Failed\nPort out of range") }
            // The connection is kept until the screen is destroyed, then closed.
            server.accept().use { peer ->
                peer.soTimeout = 5_000
                controller.destroy()
                assertEquals(-1, peer.getInputStream().read())
            }
        }
    }

    @Test
    fun wifiListenerToggleAcceptsAPeer() {
        val vm = AppViewModel(app)
        val port = freePort()
        vm.setListenerPort(port)
        vm.toggleWifiListener(null)
        clientTo(port).use { peer ->
            awaitMain { vm.state.value.wifiStatus == "Connected · verifying" }
            assertEquals(1, vm.state.value.activePeers)
            peer.soTimeout = 5_000
            ViewModelStore().apply { put("main", vm) }.clear()
            assertEquals(-1, peer.getInputStream().read())
        }
    }

    @Test
    fun connectionsShowPairedDevicesAndConnectOverBluetooth() {
        val activity = start()
        activity.click("Connections")
        activity.click("Pixel")
        awaitMain { activity.text().contains("Bluetooth: Connected · verifying") }
    }

    private fun assertCarriesBytes(connection: TransportConnection, peer: Socket) {
        connection.output.write(1)
        connection.output.flush()
        assertEquals(1, peer.getInputStream().read())
        peer.getOutputStream().write(2)
        assertEquals(2, connection.input.read())
        connection.close()
        assertEquals(-1, peer.getInputStream().read())
    }

    @Test
    fun transportsHandBackWorkingConnections() = runBlocking {
        val wifi = WifiTransport(app)
        ServerSocket(0).use { server ->
            val connection = wifi.connect("127.0.0.1", server.localPort)
            assertEquals(TransportType.WIFI_TCP, connection.type)
            server.accept().use { assertCarriesBytes(connection, it) }
        }
        val port = freePort()
        val listening = async(Dispatchers.IO) { wifi.listen(port) }
        clientTo(port).use { client ->
            val (server, connection) = listening.await()
            server.close()
            assertCarriesBytes(connection, client)
        }
        val bluetooth = BluetoothTransport(app)
        assertEquals(listOf(device), bluetooth.pairedDevices())
        val connection = bluetooth.connect(device)
        assertEquals(TransportType.BLUETOOTH_RFCOMM, connection.type)
        assertEquals(PeerEndpoint.Bluetooth("00:11:22:33:44:55", "Pixel", BluetoothTransport.SERVICE_UUID.toString()), connection.endpoint)
        connection.close()
    }
}

/**
 * Starts the app in Robolectric, draws its window to target/screen.png and prints the text on the
 * screen: mvn -B test -Dtest=ScreenLauncher. Not a test: the default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
    @Test
    fun start() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(screenText(root))
    }
}
