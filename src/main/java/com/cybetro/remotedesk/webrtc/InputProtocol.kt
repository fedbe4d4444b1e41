package com.cybetro.remotedesk.webrtc

import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Compact binary wire format for the input data channel.
 *
 * ALL multi-byte integers are BIG-ENDIAN (ByteBuffer default). Every message starts
 * with a 1-byte type code. Touch moves carry a 16-bit [seq] so stale packets can be
 * dropped via [InputProtocol.isNewer].
 *
 * Coordinates are NOT absolute pixels: they are normalized to [0,1] of the captured
 * frame and serialized as unsigned 16-bit (0x0000..0xFFFF).
 */
object InputProtocol {

    const val VERSION = 1

    // ---- message type codes ----
    const val TOUCH_DOWN = 0x01
    const val TOUCH_UP = 0x03
    const val TOUCH_MOVE = 0x02
    const val TOUCH_CANCEL = 0x04
    const val KEY = 0x10
    const val TEXT = 0x11
    const val GLOBAL_ACTION = 0x12
    const val SCROLL = 0x13
    const val UNLOCK = 0x14
    const val WAKE = 0x15
    const val LOCK = 0x16
    const val ROTATE = 0x17

    // ---- KEY actions ----
    const val KEY_DOWN = 0
    const val KEY_UP = 1
    const val KEY_PRESS = 2

    // ---- TEXT modes ----
    const val TEXT_INSERT = 0
    const val TEXT_REPLACE = 1

    private const val COORD_MAX = 65535f

    // ---- GLOBAL_ACTION codes ----
    const val GLOBAL_BACK = 1
    const val GLOBAL_HOME = 2
    const val GLOBAL_RECENTS = 3
    const val GLOBAL_NOTIFICATIONS = 4
    const val GLOBAL_QUICK_SETTINGS = 5
    const val GLOBAL_POWER_DIALOG = 6
    const val GLOBAL_LOCK_SCREEN = 8
    const val GLOBAL_TAKE_SCREENSHOT = 9

    /** All GLOBAL_ACTION codes dispatchable in v1. */
    val ALLOWED_GLOBAL_ACTIONS: Set<Int> = setOf(
        GLOBAL_BACK, GLOBAL_HOME, GLOBAL_RECENTS, GLOBAL_NOTIFICATIONS,
        GLOBAL_QUICK_SETTINGS, GLOBAL_POWER_DIALOG, GLOBAL_LOCK_SCREEN, GLOBAL_TAKE_SCREENSHOT
    )

    // ---- ROTATE modes ----
    const val ROTATE_CYCLE = 0
    const val ROTATE_AUTO = 1

    // ---- touch pointer cap ----
    const val MAX_POINTERS = 10
    /** Pointer id value meaning "cancel all pointers still down". */
    const val ALL_POINTERS = 0xFF

    /** Clamps [v] to [0,1] and scales it to an unsigned 16-bit value. */
    fun encodeCoord(v: Float): Int =
        (v.coerceIn(0f, 1f) * COORD_MAX).roundToInt()

    fun decodeCoord(v: Int): Float = v / COORD_MAX

    /** True if [seq] is strictly newer than [last] using 16-bit wraparound window. */
    fun isNewer(seq: Int, last: Int): Boolean {
        // (seq - last) mod 65536 must be in (0, 32768) to be strictly newer.
        val diff = (seq - last) and 0xFFFF
        return diff in 1 until 0x8000
    }

    // ---------------- encoders ----------------

    /** type(1)=0x01 | pointerId(1) | x(2) | y(2) | timestamp(4)  => 10 bytes */
    fun touchDown(pointer: Int, x: Float, y: Float, timeMs: Long): ByteArray =
        touch(TOUCH_DOWN, pointer, x, y, timeMs)

    /** type(1)=0x03 | pointerId(1) | x(2) | y(2) | timestamp(4)  => 10 bytes */
    fun touchUp(pointer: Int, x: Float, y: Float, timeMs: Long): ByteArray =
        touch(TOUCH_UP, pointer, x, y, timeMs)

    private fun touch(type: Int, pointer: Int, x: Float, y: Float, timeMs: Long): ByteArray {
        return ByteBuffer.allocate(10)
            .put(type.toByte())
            .put(pointer.toByte())
            .putShort(encodeCoord(x).toShort())
            .putShort(encodeCoord(y).toShort())
            .putInt(timeMs.toInt())
            .array()
    }

    /**
     * type(1)=0x02 | seq(2) | timestamp(4) | n(1) | n*(pointerId(1)|x(2)|y(2))
     * At most [MAX_POINTERS] pointers are written. [seq] rolls over at 65535.
     */
    fun touchMove(seq: Int, timeMs: Long, pointers: List<PointerPos>): ByteArray {
        val n = pointers.size.coerceAtMost(MAX_POINTERS)
        val buf = ByteBuffer.allocate(1 + 2 + 4 + 1 + n * 5)
            .put(TOUCH_MOVE.toByte())
            .putShort(seq.toShort())
            .putInt(timeMs.toInt())
            .put(n.toByte())
        for (i in 0 until n) {
            val p = pointers[i]
            buf.put(p.pointer.toByte())
                .putShort(encodeCoord(p.x).toShort())
                .putShort(encodeCoord(p.y).toShort())
        }
        return buf.array()
    }

    /** type(1)=0x04 | pointerId(1); [ALL_POINTERS] cancels everything. */
    fun touchCancel(pointer: Int = ALL_POINTERS): ByteArray =
        byteArrayOf(TOUCH_CANCEL.toByte(), pointer.toByte())

    /** type(1)=0x10 | action(1) | keyCode(2) | metaState(4)  => 8 bytes */
    fun key(action: Int, keyCode: Int, metaState: Int = 0): ByteArray {
        return ByteBuffer.allocate(8)
            .put(KEY.toByte())
            .put(action.toByte())
            .putShort(keyCode.toShort())
            .putInt(metaState)
            .array()
    }

    /** type(1)=0x11 | mode(1) | utf8... */
    fun text(text: String, mode: Int = TEXT_INSERT): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(2 + bytes.size)
            .put(TEXT.toByte())
            .put(mode.toByte())
            .put(bytes)
            .array()
    }

    /** type(1)=0x12 | actionCode(1) */
    fun globalAction(action: Int): ByteArray =
        byteArrayOf(GLOBAL_ACTION.toByte(), action.toByte())

    /** Credential as UTF-8 bytes after the type byte. */
    fun unlock(credential: String): ByteArray {
        val bytes = credential.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(1 + bytes.size)
            .put(UNLOCK.toByte())
            .put(bytes)
            .array()
    }

    /** type(1)=0x15: wake the screen. */
    fun wake(): ByteArray = byteArrayOf(WAKE.toByte())

    /** type(1)=0x16: lock the phone now. */
    fun lock(): ByteArray = byteArrayOf(LOCK.toByte())

    /** type(1)=0x17 | mode(1) — [ROTATE_CYCLE] or [ROTATE_AUTO]. */
    fun rotate(mode: Int = ROTATE_CYCLE): ByteArray = byteArrayOf(ROTATE.toByte(), mode.toByte())

    /** type(1)=0x13 | x(2) | y(2) | dx(float as 0.0001-scaled short) | dy(short)  => 9 bytes */
    fun scroll(x: Float, y: Float, dx: Float, dy: Float): ByteArray {
        return ByteBuffer.allocate(9)
            .put(SCROLL.toByte())
            .putShort(encodeCoord(x).toShort())
            .putShort(encodeCoord(y).toShort())
            .putShort((dx.coerceIn(-3f, 3f) * 10000f).roundToInt().toShort())
            .putShort((dy.coerceIn(-3f, 3f) * 10000f).roundToInt().toShort())
            .array()
    }

    // ---------------- decoder ----------------

    /**
     * Parses one binary message into an [InputMessage], or returns null for an
     * unknown / malformed packet (never throws). Byte order is big-endian
     * (ByteBuffer default).
     */
    fun decode(data: ByteBuffer): InputMessage? {
        return try {
            val buf = data.slice()
            when (val type = buf.get().toInt() and 0xFF) {
                TOUCH_DOWN, TOUCH_UP -> {
                    val pointer = buf.get().toInt() and 0xFF
                    val x = decodeCoord(buf.short.toInt() and 0xFFFF)
                    val y = decodeCoord(buf.short.toInt() and 0xFFFF)
                    val ts = buf.int.toLong() and 0xFFFFFFFFL
                    if (type == TOUCH_DOWN) {
                        InputMessage.TouchDown(pointer, x, y, ts)
                    } else {
                        InputMessage.TouchUp(pointer, x, y, ts)
                    }
                }
                TOUCH_MOVE -> {
                    val seq = buf.short.toInt() and 0xFFFF
                    val ts = buf.int.toLong() and 0xFFFFFFFFL
                    val n = (buf.get().toInt() and 0xFF).coerceAtMost(MAX_POINTERS)
                    val pts = ArrayList<PointerPos>(n)
                    repeat(n) {
                        val pid = buf.get().toInt() and 0xFF
                        val px = decodeCoord(buf.short.toInt() and 0xFFFF)
                        val py = decodeCoord(buf.short.toInt() and 0xFFFF)
                        pts.add(PointerPos(pid, px, py))
                    }
                    InputMessage.TouchMove(seq, ts, pts)
                }
                TOUCH_CANCEL -> {
                    val pointer = buf.get().toInt() and 0xFF
                    InputMessage.TouchCancel(pointer)
                }
                KEY -> {
                    val action = buf.get().toInt() and 0xFF
                    val keyCode = buf.short.toInt() and 0xFFFF
                    val meta = buf.int
                    InputMessage.Key(action, keyCode, meta)
                }
                TEXT -> {
                    val mode = buf.get().toInt() and 0xFF
                    val raw = ByteArray(buf.remaining())
                    buf.get(raw)
                    InputMessage.Text(String(raw, Charsets.UTF_8), replace = mode == TEXT_REPLACE)
                }
                GLOBAL_ACTION -> {
                    val action = buf.get().toInt() and 0xFF
                    InputMessage.GlobalAction(action)
                }
                SCROLL -> {
                    val x = decodeCoord(buf.short.toInt() and 0xFFFF)
                    val y = decodeCoord(buf.short.toInt() and 0xFFFF)
                    val dx = buf.short / 10000f
                    val dy = buf.short / 10000f
                    InputMessage.Scroll(x, y, dx, dy)
                }
                UNLOCK -> {
                    val raw = ByteArray(buf.remaining())
                    buf.get(raw)
                    InputMessage.Unlock(String(raw, Charsets.UTF_8))
                }
                WAKE -> InputMessage.Wake
                LOCK -> InputMessage.Lock
                ROTATE -> {
                    val kind = buf.get().toInt() and 0xFF
                    InputMessage.Rotate(kind)
                }
                else -> null
            }
        } catch (e: RuntimeException) {
            null
        }
    }
}
