package com.cybetro.remotedesk.webrtc

/**
 * Host-side guard for incoming touch input.
 *
 *  1. tracks which pointers are down, so TOUCH_UP for a pointer that is not
 *     down is dropped and TOUCH_MOVE is filtered to pointers that are down,
 *  2. drops stale TOUCH_MOVE packets using 16-bit sequence wraparound
 *     ([InputProtocol.isNewer]).
 *
 * TOUCH_CANCEL is always forwarded; [InputProtocol.ALL_POINTERS] clears every
 * tracked pointer.
 */
class InputSequencer {
    private var lastMoveSeq = -1
    private val down = HashSet<Int>()

    /**
     * @return the message to inject, a filtered MOVE, or null to drop it
     *   entirely.
     */
    fun accept(msg: InputMessage): InputMessage? = when (msg) {
        is InputMessage.TouchDown -> {
            down.add(msg.pointer)
            msg
        }
        is InputMessage.TouchUp -> {
            if (down.remove(msg.pointer)) msg else null
        }
        is InputMessage.TouchCancel -> {
            if (msg.pointer == InputProtocol.ALL_POINTERS) down.clear()
            else down.remove(msg.pointer)
            msg
        }
        is InputMessage.TouchMove -> {
            val fresh = lastMoveSeq < 0 || InputProtocol.isNewer(msg.seq, lastMoveSeq)
            if (!fresh) null
            else {
                lastMoveSeq = msg.seq
                val alive = msg.pointers.filter { it.pointer in down }
                when {
                    alive.isEmpty() -> null
                    alive.size == msg.pointers.size -> msg
                    else -> msg.copy(pointers = alive)
                }
            }
        }
        else -> msg
    }

    fun reset() {
        lastMoveSeq = -1
        down.clear()
    }
}
