package com.cybetro.remotedesk.webrtc

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Transfer de arquivos em chunks binários por um canal de dados, com
 * controles em JSON pelo mesmo canal. O envio é gated por backpressure
 * ([Transport.bufferedAmount]).
 *
 * Controles (text): {"t":"file-offer","id","name","size","mime"[,"resume_offset"]},
 * {"t":"file-done","id"}, {"t":"file-cancel","id"}.
 */
object FileTransfer {
    const val CHUNK = 16_384
    const val MAX_BUFFERED = 1_000_000L

    const val TYPE = "t"
    const val OFFER = "file-offer"
    const val DONE = "file-done"
    const val CANCEL = "file-cancel"

    /** Abstração do canal de dados usado pelo envio. */
    interface Transport {
        fun sendControl(message: JSONObject): Boolean
        fun sendChunk(bytes: ByteArray): Boolean
        fun bufferedAmount(): Long
        fun isOpen(): Boolean
    }

    @Throws(JSONException::class)
    fun offer(id: String, name: String, size: Long, mime: String, resumeOffset: Long = 0L): JSONObject =
        JSONObject().put(TYPE, OFFER).put("id", id).put("name", name)
            .put("size", size).put("mime", mime)
            .apply { if (resumeOffset > 0L) put("resume_offset", resumeOffset) }

    @Throws(JSONException::class)
    fun done(id: String): JSONObject = JSONObject().put(TYPE, DONE).put("id", id)

    @Throws(JSONException::class)
    fun cancel(id: String): JSONObject =
        JSONObject().put(TYPE, CANCEL).put("id", id)

    /**
     * Streama [input] no canal em chunks de [CHUNK], ESPERANDO (até ~10 s)
     * [bufferedAmount] <= limiar antes de cada chunk. Com [resumeOffset] > 0
     * pula esse tanto de [input] antes de oferecer. Fecha [input] ao sair do
     * loop de envio. Retorna null=sucesso; "cancelled" | "channel_closed" |
     * "send_failed" | "resume_offset_past_eof" = falha.
     */
    fun send(
        transport: Transport,
        id: String,
        name: String,
        size: Long,
        mime: String,
        input: InputStream,
        onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
        sleep: (ms: Long) -> Unit = { Thread.sleep(it) },
        resumeOffset: Long = 0L,
    ): String? {
        if (!transport.isOpen()) return "channel_closed"
        if (resumeOffset > 0L && !skipFully(input, resumeOffset)) return "resume_offset_past_eof"
        if (!transport.sendControl(offer(id, name, size, mime, resumeOffset))) return "channel_closed"
        val buf = ByteArray(CHUNK)
        val total = size
        // Progress counts the skipped bytes too. With resumeOffset 32768 and size 100000, the
        // first full chunk reports 49152 of 100000.
        var sent = resumeOffset
        input.use { ins ->
            while (true) {
                if (isCancelled()) {
                    transport.sendControl(cancel(id))
                    return "cancelled"
                }
                val read = ins.read(buf)
                if (read < 0) break
                var waited = 0
                // Waits in 20 ms steps for at most 10,000 ms, then sends anyway; it stops waiting
                // early if the channel closes.
                while (transport.bufferedAmount() > MAX_BUFFERED &&
                    transport.isOpen() && waited < 10_000
                ) {
                    sleep(20)
                    waited += 20
                }
                if (!transport.isOpen()) return "channel_closed"
                // A new array per chunk, even on a full read, so the bytes handed to sendChunk are
                // not changed by the next read into buf.
                val chunk = if (read == CHUNK) buf.copyOf() else buf.copyOf(read)
                if (!transport.sendChunk(chunk)) return "send_failed"
                sent += read
                onProgress(sent, total)
            }
        }
        transport.sendControl(done(id))
        return null
    }

    /** Descarta [n] bytes de [input]; false se o stream acabar antes. */
    @Throws(IOException::class)
    private fun skipFully(input: InputStream, n: Long): Boolean {
        val buf = ByteArray(CHUNK)
        var left = n
        while (left > 0L) {
            // skip may return 0 before EOF, so a bounded read tells a stalled skip from the real
            // end of the stream.
            val skipped = input.skip(left)
            if (skipped > 0L) {
                left -= skipped
                continue
            }
            val read = input.read(buf, 0, minOf(CHUNK.toLong(), left).toInt())
            if (read < 0) return false
            left -= read
        }
        return true
    }

    /**
     * Receptor plugado nos callbacks do canal.
     * [open] recebe (name, mime, size, resumeOffset) e devolve o stream
     * JÁ posicionado no offset de resume — ou null pra recusar.
     * resumeOffset=0 = transferência normal do zero. [onComplete] recebe o
     * nome só se o total chegou.
     */
    class Receiver(
        private val open: (name: String, mime: String, size: Long, resumeOffset: Long) -> OutputStream?,
        private val onProgress: (received: Long, total: Long) -> Unit = { _, _ -> },
        private val onComplete: (name: String) -> Unit = {},
        private val onError: (reason: String) -> Unit = {},
    ) {
        private var out: OutputStream? = null
        private var size = 0L
        private var received = 0L // начальный offset при resume (= resume_offset)
        private var name: String = ""

        fun onControl(message: JSONObject) {
            // Messages with an unknown or missing "t" are ignored.
            when (message.optString(TYPE)) {
                OFFER -> {
                    val offerName = message.optString("name", "file")
                    val offerSize = message.optLong("size", 0L)
                    val offset = message.optLong("resume_offset", 0L)
                    // resume = sem stream aberto, mesmo nome+size e offset
                    // igual ao que já foi recebido da transferência anterior
                    val resume = offset > 0L && out == null &&
                        offerName == name && offerSize == size && offset == received
                    if (!resume) {
                        // Reports "superseded" only if a stream was still open.
                        abort("superseded")
                        name = offerName
                        size = offerSize
                        received = 0L
                    }
                    out = runCatching {
                        open(
                            name, message.optString("mime", "application/octet-stream"),
                            size, if (resume) offset else 0L
                        )
                    }.getOrNull()
                    // Resetting received means a later resume offer only matches if its offset is
                    // 0, and that never counts as a resume.
                    if (out == null) {
                        onError(if (resume) "resume_failed" else "rejected")
                        // pendência já consumida/recusada — o próximo DONE é
                        // órfão e será no-op no finish()
                        received = 0L
                    }
                }
                DONE -> finish()
                CANCEL -> abort("cancelled")
            }
        }

        fun onChunk(bytes: ByteArray) {
            // Chunks that arrive with no accepted offer are dropped.
            val stream = out ?: return
            runCatching {
                stream.write(bytes)
                // received only grows after a write succeeds, so it stays a valid resume offset.
                received += bytes.size
                onProgress(received, size)
            }.onFailure { abort("write_failed") }
        }

        /** Cancela uma transferência em curso (ex.: conexão caiu). */
        fun cancel() = abort("closed")

        private fun finish() {
            val stream = out ?: return
            // Cleared before closing, so a second DONE or CANCEL finds no stream and does nothing.
            out = null
            val complete = runCatching {
                stream.flush()
                stream.close()
            }.isSuccess && (size == 0L || received >= size)
            if (complete) onComplete(name) else onError("incomplete")
        }

        private fun abort(reason: String) {
            val stream = out ?: return
            out = null
            runCatching { stream.close() }
            onError(reason)
        }
    }
}
