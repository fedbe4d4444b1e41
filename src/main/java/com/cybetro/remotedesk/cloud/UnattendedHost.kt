package com.cybetro.remotedesk.cloud


import org.json.JSONObject

/**
 * The host-side unattended-access gate: it issues a fresh challenge per session,
 * verifies the proof against whatever's stored, and runs every attempt through
 * [UnattendedThrottle].
 *
 * Disabled when the store holds no secret (no unattended password was set).
 */
class UnattendedHost(
    val store: UnattendedSecretStore,
    val throttle: UnattendedThrottle,
    private val log: (String) -> Unit = {},
) {
    enum class Verdict { OK, BAD, LOCKED, DISABLED }

    /** session id → the host nonce offered for it, held until its attempt is verified. */
    private val nonces = HashMap<String, String>()

    /** True while a password is set, so a [newChallenge] will actually be answered. */
    val isEnabled: Boolean get() = store.load() != null

    /**
     * Mint a fresh challenge for [sessionId] and stash its host nonce.
     * Returns null when disabled.
     */
    @Synchronized
    fun newChallenge(sessionId: String): JSONObject? {
        val sec = store.load() ?: return null
        val hostNonce = Unattended.b64(Unattended.randomBytes(32))
        // A repeat call for the same session replaces the nonce, so only the latest challenge can
        // be answered.
        nonces[sessionId] = hostNonce
        return Unattended.challengePayload(sec.salt, sec.iterations, hostNonce)
    }

    /**
     * Verify a candidate [authProof] for [sessionId]. The challenge nonce is one-shot —
     * consumed regardless of outcome. A locked throttle refuses before any check, and every
     * checked attempt feeds the throttle.
     */
    @Synchronized
    fun verify(
        sessionId: String, viewerId: String, hostId: String, authProof: JSONObject?,
    ): Verdict {
        // Removed before the lock check, so even a refused attempt burns the nonce and a retry
        // needs a new challenge.
        val nonce = nonces.remove(sessionId) // one-shot
        if (throttle.isLocked()) {
            log("unattended attempt from $viewerId refused: locked")
            return Verdict.LOCKED
        }
        // Lock is checked first, so a locked host reports LOCKED even after the password is
        // cleared.
        val sec = store.load() ?: return Verdict.DISABLED
        // Returns before the throttle is fed, so proofs with no outstanding challenge do not count
        // as failures.
        if (nonce == null) { // verify without a prior newChallenge — malformed
            log("unattended proof from $viewerId without an outstanding challenge")
            return Verdict.BAD
        }
        val ok = Unattended.verify(sec.key, authProof, sessionId, viewerId, hostId, nonce)
        if (ok) throttle.recordSuccess() else throttle.recordFailure()
        log("unattended attempt from $viewerId: ${if (ok) "password OK" else "wrong password"}")
        return when {
            ok -> Verdict.OK
            // A failure that trips the throttle is reported as LOCKED rather than BAD.
            throttle.isLocked() -> Verdict.LOCKED
            else -> Verdict.BAD
        }
    }

    /** Drop an outstanding challenge (its session ended before a verify). */
    @Synchronized
    fun forget(sessionId: String) {
        nonces.remove(sessionId)
    }
}
