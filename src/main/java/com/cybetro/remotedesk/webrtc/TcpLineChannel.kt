package com.cybetro.remotedesk.webrtc

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [SignalingChannel] over a plain TCP socket, framing JSON as one message per
 * line (`\n`-delimited).
 *
 * Lifecycle:
 *  - A background thread reads lines and delivers them to the [Listener].
 *  - [send] writes a line under a lock (so concurrent callers can't interleave).
 *  - [close] shuts the socket and fires [Listener.onClosed].
 */
internal class TcpLineChannel(
    private val socket: Socket,
) : SignalingChannel {

    private val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
    private val lock = Any()
    // Held while the listener is called, so a replay, newer messages and onClosed never overlap
    // or overtake each other. It is reentrant, so callbacks can still call send, close or
    // setListener.
    private val delivery = Any()
    private var listener: SignalingChannel.Listener? = null
    private val pending = ArrayList<JSONObject>()
    private var closeReason: String? = null
    private var closeDelivered = false
    private val closed = AtomicBoolean(false)

    init {
        // Reading starts right away, so messages can arrive before setListener; those wait in
        // pending.
        Thread(::readLoop, "lan-signaling-read").start()
    }

    override fun send(message: JSONObject) {
        if (closed.get()) return
        try {
            // This locks on the writer, not on lock, so a slow write never blocks listener
            // bookkeeping or the reader.
            synchronized(writer) {
                writer.write(message.toString())
                writer.write("\n")
                writer.flush()
            }
        } catch (e: Exception) {
            // A failed write closes the whole channel and is reported through onClosed rather than
            // thrown.
            finish("send failed: ${e.message}")
        }
    }

    override fun setListener(listener: SignalingChannel.Listener?): Unit = synchronized(delivery) {
        var queued: List<JSONObject>
        var notifyClosed = false
        synchronized(lock) {
            this.listener = listener
            // Copy under the lock, then deliver outside it, so callbacks can call send, close or
            // setListener without deadlocking.
            queued = ArrayList(pending)
            pending.clear()
            // If the socket already died before the listener attached, make sure
            // the listener still learns about it.
            if (listener != null && closeReason != null && !closeDelivered) {
                closeDelivered = true
                notifyClosed = true
            }
        }
        if (listener != null) {
            for (m in queued) listener.onMessage(m)
            if (notifyClosed) listener.onClosed(closeReason)
        }
    }

    override fun close() {
        finish("closed locally")
    }

    private fun readLoop() {
        try {
            val reader = BufferedReader(
                InputStreamReader(socket.getInputStream(), Charsets.UTF_8), 64 * 1024)
            while (!closed.get()) {
                // The length is capped while reading, so a line with no newline can't grow without
                // limit.
                val line = readBoundedLine(reader) ?: break   // null == peer closed
                if (line.isBlank()) continue
                if (line.length > MAX_LINE) throw IllegalStateException("message too long (${line.length})")
                val json = try {
                    JSONObject(line)
                } catch (e: JSONException) {
                    Log.w("LanSignaling", "bad JSON ignored: $e")
                    // Bad JSON is dropped and the connection stays open.
                    continue
                }
                var target: SignalingChannel.Listener?
                synchronized(delivery) {
                    synchronized(lock) {
                        target = listener
                        // Each message is either queued for replay or delivered now, never both.
                        if (target == null) pending.add(json)
                    }
                    target?.onMessage(json)
                }
            }
            finish("closed by peer")
        } catch (e: Exception) {
            finish("read failed: ${e.message}")
        }
    }

    private fun readBoundedLine(reader: BufferedReader): String? {
        val sb = StringBuilder()
        while (true) {
            val c = reader.read()
            // At end of stream, a partial last line is still returned. Only an empty buffer ends
            // the loop.
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) break
            if (sb.length > MAX_LINE) throw IllegalStateException("message too long (> $MAX_LINE)")
            sb.append(c.toChar())
        }
        // Strip a trailing CR so CRLF-terminated lines parse too.
        if (sb.isNotEmpty() && sb[sb.length - 1] == '\r') sb.setLength(sb.length - 1)
        return sb.toString()
    }

    private fun finish(reason: String) {
        // Only the first reason wins, and later calls from send, read or close are no-ops.
        if (!closed.compareAndSet(false, true)) return
        // Closing the socket unblocks the reader thread. Its own finish call then returns at the
        // check above.
        runCatching { socket.close() }
        var target: SignalingChannel.Listener?
        synchronized(delivery) {
            synchronized(lock) {
                closeReason = reason
                // With no listener attached, the reason is kept for setListener to deliver.
                target = if (listener != null && !closeDelivered) {
                    closeDelivered = true
                    listener
                } else null
            }
            target?.onClosed(reason)
        }
    }

    companion object {
        /**
         * 524,288 characters.
         */
        private const val MAX_LINE = 512 * 1024
    }
}
