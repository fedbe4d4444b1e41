/*
 * Checks ClipboardSync's watcher and size cap. A clip present before start is not sent. A local
 * copy is sent. A clip marked as applied from the peer is not echoed back. Nothing is sent after
 * stop. The peer's text is cut to MAX_BYTES of UTF-8 on whole characters.
 */
package com.cybetro.remotedesk.webrtc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClipboardSyncTest {
    @Test
    fun localCopiesGoOutButAppliedClipsAreNotEchoed() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", "already there"))
        val sent = ArrayList<String>()
        val watcher = ClipboardSync.Watcher(ctx) { sent += it }
        watcher.start()

        cm.setPrimaryClip(ClipData.newPlainText("", "copied here"))
        // 60,000 "é" characters take 120,000 UTF-8 bytes, which is over the cap.
        val fromPeer = ClipboardSync.outgoing("é".repeat(60_000))
        // Marked before it is applied, so the watcher sees the change as the peer's and does not
        // send it.
        watcher.markApplied(fromPeer.getString(ClipboardSync.FIELD_TEXT))
        ClipboardSync.onClipMessage(ctx, fromPeer)
        // The peer's clip was cut to the 100 KB cap on whole characters.
        assertEquals(51_200, ClipboardSync.currentClip(ctx)!!.length)
        // An emoji is four bytes: 25,600 of them fill the cap exactly, none cut in half.
        val emoji = ClipboardSync.outgoing("😀".repeat(30_000)).getString(ClipboardSync.FIELD_TEXT)
        assertEquals(ClipboardSync.MAX_BYTES, emoji.toByteArray(Charsets.UTF_8).size)
        watcher.stop()
        cm.setPrimaryClip(ClipData.newPlainText("", "after stop"))

        // Only the local copy was sent: not the clip present before start, not the applied peer
        // clip, and not the copy made after stop.
        assertEquals(listOf("copied here"), sent)
    }
}
