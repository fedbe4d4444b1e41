/*
 * Each input event the decoder produces is one variant of a single sealed type, so a `when` over
 * InputMessage can be checked for every variant, and touch down, up and cancel carry a pointer id
 * that keeps fingers apart.
 */
package com.cybetro.remotedesk.webrtc

/**
 * One decoded input event ([InputProtocol.decode]). Coordinates are normalized to [0,1].
 */
sealed interface InputMessage {
    data class TouchDown(val pointer: Int, val x: Float, val y: Float, val timeMs: Long) : InputMessage
    data class TouchUp(val pointer: Int, val x: Float, val y: Float, val timeMs: Long) : InputMessage
    /**
     * Unlike down and up, a move carries a sequence number and the positions of all its pointers
     * in one message.
     */
    data class TouchMove(val seq: Int, val timeMs: Long, val pointers: List<PointerPos>) : InputMessage
    /** [pointer] is [InputProtocol.ALL_POINTERS] to cancel every pointer. */
    data class TouchCancel(val pointer: Int) : InputMessage
    data class Key(val action: Int, val keyCode: Int, val metaState: Int) : InputMessage
    data class Text(val text: String, val replace: Boolean) : InputMessage
    data class GlobalAction(val action: Int) : InputMessage
    data class Scroll(val x: Float, val y: Float, val dx: Float, val dy: Float) : InputMessage
    data class Unlock(val credential: String) : InputMessage
    /**
     * Wake and Lock carry no data, so each is one shared object rather than a class.
     */
    data object Wake : InputMessage
    data object Lock : InputMessage
    /** [mode] is [InputProtocol.ROTATE_CYCLE] or [InputProtocol.ROTATE_AUTO]. */
    data class Rotate(val mode: Int) : InputMessage
}
