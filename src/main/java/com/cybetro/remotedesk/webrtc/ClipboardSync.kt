package com.cybetro.remotedesk.webrtc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Bidirectional clipboard sync for the control channel. Plain TEXT only.
 * Outgoing payloads are capped at [MAX_BYTES] of UTF-8; anything larger is
 * truncated when the message is built.
 */
object ClipboardSync {
    const val FIELD_TEXT = "x"
    const val MAX_BYTES = 100 * 1024

    private const val TAG = "ClipboardSync"

    /**
     * The text is capped before it is added, so an oversized local clip is still sent, cut to at
     * most MAX_BYTES.
     */
    fun outgoing(text: String): JSONObject =
        JSONObject().put("t", ControlMessages.CLIPBOARD).put(FIELD_TEXT, cap(text))

    /** Apply an incoming clip from the peer to the local clipboard. */
    fun onClipMessage(context: Context, json: JSONObject) {
        val text = json.optString(FIELD_TEXT, "")
        // Only a missing field is ignored. An explicit empty text still reaches setClip and
        // replaces the local clipboard with an empty clip.
        if (text.isEmpty() && !json.has(FIELD_TEXT)) return
        setClip(context, text)
    }

    /** Read the current local clipboard text. Null if unavailable or empty. */
    fun currentClip(context: Context): String? {
        val cm = clipboard(context) ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // Only the first item is read. coerceToText turns non-text items such as URIs into text.
        val t = clip.getItemAt(0).coerceToText(context)?.toString()
        return if (t.isNullOrEmpty()) null else t
    }

    private fun setClip(context: Context, text: String) {
        val cm = clipboard(context) ?: return
        // A failure is logged rather than thrown, so one bad clip does not break handling of the
        // control message.
        runCatching { cm.setPrimaryClip(ClipData.newPlainText("remotedesk", text)) }
            .onFailure { Log.w(TAG, "setPrimaryClip failed", it) }
    }

    private fun clipboard(context: Context): ClipboardManager? =
        context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    private fun cap(text: String): String {
        // Fast path: text within the cap is returned unchanged.
        if (text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) return text
        // Keep chars while the running per-char UTF-8 size stays within the cap.
        val builder = StringBuilder()
        var total = 0
        for (c in text) {
            // Sizes are summed per char. For example, 60,000 "é" chars are 120,000 bytes, and the
            // loop keeps 51,200 of them (102,400 bytes). A surrogate pair is four bytes, counted on
            // its first half, so a pair is kept or cut whole.
            total += when {
                c.isHighSurrogate() -> 4
                c.isLowSurrogate() -> 0
                else -> c.toString().toByteArray(Charsets.UTF_8).size
            }
            if (total > MAX_BYTES) break
            builder.append(c)
        }
        return builder.toString()
    }

    /**
     * Hooks the local clipboard so locally-copied text is pushed to the peer. Create one per
     * connected call with the send callback; call [start] after the channel opens and [stop]
     * on teardown.
     *
     * [markApplied] is called when a received clip is written to the clipboard so the resulting
     * echo is not fed back to the peer. Dedupe is by exact content: a re-copy of identical text
     * is a no-op.
     */
    class Watcher(context: Context, private val send: (String) -> Unit) {
        private val appContext = context.applicationContext
        private val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        /**
         * This holds the last text sent or applied. A change event with the same text is dropped.
         */
        private var lastSeen: String? = null
        private var started = false

        private val listener = ClipboardManager.OnPrimaryClipChangedListener {
            val mgr = cm ?: return@OnPrimaryClipChangedListener
            val text = current(mgr)
            // Empty clips are never sent.
            if (text.isEmpty() || text == lastSeen) return@OnPrimaryClipChangedListener
            lastSeen = text
            // A send failure is logged, so the clipboard listener callback never throws.
            runCatching { send(text) }.onFailure { Log.w(TAG, "clip send failed", it) }
        }

        fun start() {
            val mgr = cm ?: return
            // Calling start again while started does nothing.
            if (started) return
            // Seeding with the current clip means text already on the clipboard at start is not
            // pushed unless it changes.
            lastSeen = current(mgr)
            // started is set only after registration succeeds, so stop skips removal when
            // registration failed.
            runCatching { mgr.addPrimaryClipChangedListener(listener) }
                .onSuccess { started = true }
                .onFailure { Log.w(TAG, "addPrimaryClipChangedListener failed", it) }
        }

        fun stop() {
            val mgr = cm ?: return
            if (!started) return
            // A removal failure is ignored. started is cleared anyway, so a later start registers
            // again.
            runCatching { mgr.removePrimaryClipChangedListener(listener) }
            started = false
        }

        /** Record a clip we applied from the peer so it is not echoed back. */
        fun markApplied(text: String) {
            // This is stored in the same capped form that outgoing produces.
            lastSeen = cap(text)
        }

        private fun current(mgr: ClipboardManager): String {
            val clip = mgr.primaryClip ?: return ""
            if (clip.itemCount == 0) return ""
            // Returns "" instead of null, so the empty check and equality against lastSeen need no
            // null handling.
            return clip.getItemAt(0).coerceToText(appContext)?.toString().orEmpty()
        }
    }
}
