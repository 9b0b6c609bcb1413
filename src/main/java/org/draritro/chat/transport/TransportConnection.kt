package org.draritro.chat.transport

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import org.draritro.chat.domain.PeerEndpoint
import org.draritro.chat.domain.TransportType

/**
 * An open byte stream to one peer; close() closes the underlying socket.
 */
interface TransportConnection : Closeable {
    val type: TransportType
    val endpoint: PeerEndpoint
    val input: InputStream
    val output: OutputStream
}

/**
 * A connection over a socket's streams; onClose closes that socket.
 */
class StreamConnection(
    override val type: TransportType,
    override val endpoint: PeerEndpoint,
    override val input: InputStream,
    override val output: OutputStream,
    private val onClose: () -> Unit,
) : TransportConnection {
    override fun close() = onClose()
}
