// Stands in for libadb-android's io.github.muntashirakon.adb.AdbStream.
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * One ADB stream (OPEN, then WRTE/OKAY, until CLSE) on a connection. Data the device writes is
 * queued; each WRTE is acknowledged with OKAY as it arrives.
 */
class AdbStream internal constructor(private val conn: AbsAdbConnectionManager.Connection, internal val localId: Int) : Closeable {
    internal var remoteId = 0
    internal val opened = java.util.concurrent.CountDownLatch(1)
    private val chunks = LinkedBlockingQueue<ByteArray>()
    @Volatile internal var closed = false
        private set

    internal fun onData(data: ByteArray) = chunks.put(data)

    /** The device closed its end (or the connection ended): readers see end of stream. */
    internal fun onClosed() { closed = true; chunks.put(EOF); opened.countDown() }

    fun openInputStream(): InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var pos = 0
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos >= current.size) {
                if (current === EOF) return -1
                current = chunks.take(); pos = 0
                if (current === EOF) { chunks.put(EOF); return -1 }
            }
            val n = minOf(len, current.size - pos)
            current.copyInto(b, off, pos, pos + n); pos += n
            return n
        }
    }

    override fun close() {
        if (closed) return
        onClosed()
        try { conn.send(AdbWire.A_CLSE, localId, remoteId) } catch (_: IOException) {}
        conn.streams.remove(localId)
    }

    private companion object { val EOF = ByteArray(0) }
}
