/*
 * Checks that a file transfer cut off partway can be resumed at an offset. A fake Transport passes
 * each control message and chunk straight to a Receiver. It reports itself open only while
 * chunksLeft is above zero, so the first send stops after one chunk. The receiver's callbacks
 * append to events, which records the order of opens, errors and completion.
 */
package com.cybetro.remotedesk.webrtc

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileTransferTest {
    @Test
    fun aTransferCutShortResumesWhereItStopped() {
        // Three full chunks plus 100 bytes, so the file ends in a partial chunk; each byte follows
        // its index, so a misplaced chunk changes the comparison.
        val data = ByteArray(3 * FileTransfer.CHUNK + 100) { it.toByte() }
        val saved = ByteArrayOutputStream()
        val events = ArrayList<String>()
        val receiver = FileTransfer.Receiver(
            open = { name, _, size, offset -> events += "open $name $size @$offset"; saved },
            onComplete = { events += "complete $it" },
            onError = { events += it },
        )
        // Each sendChunk decrements this; once it reaches zero, isOpen reports the link closed.
        var chunksLeft = 1
        val channel = object : FileTransfer.Transport {
            override fun sendControl(message: JSONObject) = true.also { receiver.onControl(message) }
            override fun sendChunk(bytes: ByteArray) = true.also { receiver.onChunk(bytes); chunksLeft-- }
            override fun bufferedAmount() = 0L
            override fun isOpen() = chunksLeft > 0
        }

        // The link drops after the first chunk.
        val first = FileTransfer.send(channel, "a", "big.bin", data.size.toLong(), "application/zip", data.inputStream())
        assertEquals("channel_closed", first)
        // The "closed" entry expected below reaches events through onError.
        receiver.cancel()

        chunksLeft = 10
        // Resumes after the one chunk the receiver already holds; the second open is expected at
        // this offset.
        val offset = FileTransfer.CHUNK.toLong()
        assertNull(FileTransfer.send(channel, "b", "big.bin", data.size.toLong(), "application/zip",
            data.inputStream(), resumeOffset = offset))

        val size = data.size
        assertEquals(listOf("open big.bin $size @0", "closed", "open big.bin $size @$offset", "complete big.bin"), events)
        // Both opens return the same saved stream, so the bytes match only if the resumed run
        // appended exactly the missing part.
        assertArrayEquals(data, saved.toByteArray())
    }
}
