/*
 * Checks the binary input protocol and the sequencer that filters decoded input. Each
 * InputProtocol builder returns a byte array, and decode reads it back from a ByteBuffer into an
 * InputMessage. An unknown type byte or a truncated packet decodes to null. isNewer compares
 * 16-bit sequence numbers that wrap around. InputSequencer tracks which pointers are down and the
 * last move sequence, and drops touches that do not fit that state.
 */
package com.cybetro.remotedesk.webrtc

import com.cybetro.remotedesk.webrtc.InputMessage.TouchDown
import com.cybetro.remotedesk.webrtc.InputMessage.TouchMove
import com.cybetro.remotedesk.webrtc.InputMessage.TouchUp
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InputProtocolTest {
    private fun decode(bytes: ByteArray) = InputProtocol.decode(ByteBuffer.wrap(bytes))

    @Test
    fun everyMessageRoundTrips() {
        val p = InputProtocol
        // Coordinates clamp to [0,1]; the 32-bit timestamp comes back unsigned.
        assertEquals(TouchDown(3, 1f, 0f, 0xFFFF_FFF0L), decode(p.touchDown(3, 1.5f, -0.2f, 0xFFFF_FFF0L)))
        assertEquals(TouchUp(3, 0f, 1f, 7), decode(p.touchUp(3, 0f, 1f, 7)))
        val twelve = List(12) { PointerPos(it, 1f, 0f) }
        // Twelve pointers go in and only MAX_POINTERS come out; 65535 is the largest 16-bit
        // sequence number.
        assertEquals(TouchMove(65535, 9, twelve.take(InputProtocol.MAX_POINTERS)), decode(p.touchMove(65535, 9, twelve)))
        // touchCancel with no argument cancels ALL_POINTERS.
        assertEquals(InputMessage.TouchCancel(InputProtocol.ALL_POINTERS), decode(p.touchCancel()))
        assertEquals(InputMessage.Key(InputProtocol.KEY_PRESS, 0xFFFE, -1), decode(p.key(InputProtocol.KEY_PRESS, 0xFFFE, -1)))
        // Multi-byte UTF-8 text survives the round trip, and the TEXT_REPLACE flag decodes as
        // replace = true.
        assertEquals(InputMessage.Text("é €", replace = true), decode(p.text("é €", InputProtocol.TEXT_REPLACE)))
        assertEquals(InputMessage.Text("a", replace = false), decode(p.text("a")))
        assertEquals(InputMessage.GlobalAction(InputProtocol.GLOBAL_RECENTS), decode(p.globalAction(InputProtocol.GLOBAL_RECENTS)))
        // A third argument of 9 decodes as 3, so the encoder limits that value.
        assertEquals(InputMessage.Scroll(0f, 1f, 3f, -0.5f), decode(p.scroll(0f, 1f, 9f, -0.5f)))
        assertEquals(InputMessage.Unlock("1234"), decode(p.unlock("1234")))
        assertEquals(InputMessage.Wake, decode(p.wake()))
        assertEquals(InputMessage.Lock, decode(p.lock()))
        assertEquals(InputMessage.Rotate(InputProtocol.ROTATE_AUTO), decode(p.rotate(InputProtocol.ROTATE_AUTO)))
    }

    @Test
    fun malformedPacketsDecodeToNull() {
        // An empty packet, an unknown type byte, and packets cut short of their fixed fields or of
        // the pointer list all decode to null instead of throwing.
        assertNull(decode(ByteArray(0)))
        assertNull(decode(byteArrayOf(0x7F)))
        assertNull(decode(InputProtocol.touchDown(1, 0f, 0f, 0).copyOf(6)))
        assertNull(decode(InputProtocol.key(InputProtocol.KEY_DOWN, 4).copyOf(5)))
        assertNull(decode(InputProtocol.touchMove(1, 0, listOf(PointerPos(0, 0f, 0f))).copyOf(10)))
    }

    @Test
    fun sequenceNumbersWrapAt16Bits() {
        // Differences are taken modulo 65536: 0 is one step after 65535, and 0x7FFF is the
        // farthest value still counted as newer. 0x8000 is half the range and is not newer, and
        // equal numbers are not newer.
        assertTrue(InputProtocol.isNewer(0, 65535))
        assertTrue(InputProtocol.isNewer(0x7FFF, 0))
        assertFalse(InputProtocol.isNewer(0x8000, 0))
        assertFalse(InputProtocol.isNewer(65535, 0))
        assertFalse(InputProtocol.isNewer(5, 5))
    }

    @Test
    fun sequencerDropsUnmatchedAndStaleTouches() {
        val s = InputSequencer()
        val up = TouchUp(1, 0f, 0f, 0)
        // An up for a pointer that never went down is dropped.
        assertNull(s.accept(up))
        s.accept(TouchDown(1, 0f, 0f, 0))
        s.accept(TouchDown(2, 0f, 0f, 0))
        val both = listOf(PointerPos(1, 0f, 0f), PointerPos(2, 0f, 0f), PointerPos(7, 0f, 0f))
        // Pointer 7 is not down: the move goes on without it.
        assertEquals(TouchMove(65535, 0, both.take(2)), s.accept(TouchMove(65535, 0, both)))
        // 65534 is older than the 65535 just accepted, so the move is stale and dropped.
        assertNull(s.accept(TouchMove(65534, 0, both)))
        // 0 follows 65535 after wraparound, so this move is accepted and again loses pointer 7.
        assertEquals(both.take(2), (s.accept(TouchMove(0, 0, both)) as TouchMove).pointers)
        assertEquals(up, s.accept(up))
        // The first up released pointer 1, so a second up for it is dropped.
        assertNull(s.accept(up))
        s.accept(InputMessage.TouchCancel(InputProtocol.ALL_POINTERS))
        // After a cancel no pointer is down, so both the move and the up are dropped.
        assertNull(s.accept(TouchMove(1, 0, both)))
        assertNull(s.accept(TouchUp(2, 0f, 0f, 0)))
        // Messages that are not touches pass through unchanged.
        assertEquals(InputMessage.Wake, s.accept(InputMessage.Wake))
    }
}
