package com.cybetro.remotedesk.webrtc

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * LAN signaling transport over a plain TCP socket; each connected socket is
 * wrapped as a [TcpLineChannel].
 */
object LanSignaling {
    private const val TAG = "LanSignaling"

    /** Default signaling port. */
    const val PORT = 27185

    /** Dial [host] and wrap the socket as a [SignalingChannel]. Blocks until connected. */
    @Throws(IOException::class)
    fun connect(host: String, port: Int = PORT, timeoutMs: Int = 5000): SignalingChannel {
        val socket = Socket()
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        Log.i(TAG, "connected to $host:$port")
        return TcpLineChannel(socket)
    }

    /**
     * Server side: accepts connections in a loop and hands each socket,
     * wrapped as a [SignalingChannel], to [onConnection]. The callback runs on
     * the accept thread; if it throws, the socket is closed.
     */
    class Server(
        port: Int = PORT,
        private val onConnection: (SignalingChannel, remoteHost: String) -> Unit
    ) : Closeable {
        private val server = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        private val thread = Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.tcpNoDelay = true
                val peer = socket.inetAddress?.hostAddress ?: "?"
                Log.i(TAG, "signaling connection from $peer")
                runCatching { onConnection(TcpLineChannel(socket), peer) }.onFailure {
                    Log.w(TAG, "onConnection failed: $it")
                    runCatching { socket.close() }
                }
            }
        }, "lan-signaling-accept")

        init {
            thread.start()
        }

        /** Stop accepting. Does NOT close already-handed-off sockets. */
        override fun close() {
            runCatching { server.close() } // unblocks accept()
        }
    }
}
