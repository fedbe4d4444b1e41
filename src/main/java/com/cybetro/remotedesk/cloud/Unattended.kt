package com.cybetro.remotedesk.cloud

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec


import org.json.JSONObject

/**
 * The unattended-access **password** scheme.
 *
 * The host stores only a key derived from the password with PBKDF2-HMAC-SHA256 and hands
 * the viewer the salt and the iteration count. The viewer recomputes the key locally and
 * answers with an HMAC over a transcript ([transcript]) that carries the session id, both
 * ids and both nonces; the host checks it with a constant-time compare.
 *
 * The proof, salt and nonces are Base64 on the wire.
 */
object Unattended {

    const val VERSION = 1
    const val ALG = "pbkdf2-sha256/hmac-sha256"

    /** PBKDF2 cost used as the calibration ceiling, and when the timing sample is unusable. */
    const val DEFAULT_ITERATIONS = 300_000

    /** The iteration floor. A below-floor challenge is rejected ([WeakChallengeException]). */
    const val MIN_ITERATIONS = 100_000

    /** Minimum password length. */
    const val MIN_PASSWORD_LENGTH = 10

    /** Domain-separation label at the start of the transcript. */
    const val LABEL = "remotedesk-unattended-v1"

    private val random = SecureRandom()
    private val b64e: Base64.Encoder = Base64.getEncoder()
    private val b64d: Base64.Decoder = Base64.getDecoder()

    /** Standard Base64 for the JSON wire fields. */
    fun b64(bytes: ByteArray): String = b64e.encodeToString(bytes)

    /**
     * Throws IllegalArgumentException on malformed Base64.
     */
    fun unb64(s: String): ByteArray = b64d.decode(s)

    /** [n] cryptographically-random bytes — for the salt and the nonces. */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Derive the 32-byte unattended **key** from [password] via PBKDF2-HMAC-SHA256.
     *
     * With `dkLen == hLen == 32` the block count is 1. `U1` is `HMAC(password, salt ∥ INT_BE(1))`,
     * each subsequent `U_i` is `HMAC(password, U_{i-1})`, and `T1 = U1 xor U2 xor … xor Uc`.
     * The NFC password bytes are zeroised on exit.
     */
    fun deriveKey(password: String, salt: ByteArray, iterations: Int): ByteArray {
        require(iterations > 0)
        // NFC makes composed and decomposed spellings of the same password give identical bytes,
        // hence the same key on host and viewer.
        val pwBytes = Normalizer.normalize(password, Normalizer.Form.NFC).toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty key; 64 zero bytes is the same HMAC key as an empty one.
        mac.init(SecretKeySpec(if (pwBytes.isEmpty()) ByteArray(64) else pwBytes, "HmacSHA256"))

        val u = ByteArray(32)
        val key = ByteArray(32)
        // U1 = HMAC(P, S || INT_BE(1))
        mac.update(salt)
        // Block index 1 as a 4-byte big-endian int; one block suffices because the 32-byte output
        // equals the HMAC size.
        mac.update(byteArrayOf(0, 0, 0, 1))
        // doFinal resets the Mac but keeps its key, so each pass starts a fresh HMAC under the
        // password.
        mac.doFinal(u, 0)
        u.copyInto(key)
        // U_i = HMAC(P, U_{i-1});  T1 ^= U_i
        for (i in 1 until iterations) {
            mac.update(u)
            mac.doFinal(u, 0)
            for (b in 0 until 32) key[b] = (key[b].toInt() xor u[b].toInt()).toByte()
        }
        pwBytes.fill(0)
        // Only the scratch buffer is wiped here; the returned key is the caller's to clear.
        u.fill(0)
        return key
    }

    /**
     * The auth transcript — the newline-joined label, session id, both ids and both nonces.
     * The session id ties it to this connect; the two nonces make a captured proof useless to replay.
     */
    fun transcript(
        sessionId: String, viewerId: String, hostId: String,
        hostNonceB64: String, viewerNonceB64: String,
    ): ByteArray =
        listOf(LABEL, sessionId, viewerId, hostId, hostNonceB64, viewerNonceB64)
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)

    /** HMAC-SHA256 of the [transcript] — the proof of key possession. */
    fun proof(key: ByteArray, transcript: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(transcript)
    }

    // ----- JSON payloads -----

    /**
     * The host's challenge: the public KDF params + this connection's host nonce.
     * Carries NO secret.
     */
    fun challengePayload(salt: ByteArray, iterations: Int, hostNonceB64: String): JSONObject =
        JSONObject()
            .put("v", VERSION)
            .put("alg", ALG)
            .put("salt", b64(salt))
            .put("iterations", iterations)
            .put("host_nonce", hostNonceB64)

    /** Thrown when a challenge has an unknown version or alg, or unsafe iteration count. */
    class WeakChallengeException(message: String) : Exception(message)

    /**
     * The viewer's answer: recompute the key from the password + the host's params, and MAC
     * the transcript with a viewer nonce. A fresh [viewerNonce] is drawn by default.
     *
     * The challenge is validated first: a version mismatch, an unknown `alg`, or `iterations`
     * outside [MIN_ITERATIONS, 10_000_000] throws [WeakChallengeException] and nothing is derived.
     */
    fun viewerProof(
        password: String,
        challenge: JSONObject,
        sessionId: String,
        viewerId: String,
        hostId: String,
        viewerNonce: ByteArray = randomBytes(32),
    ): JSONObject {
        // optInt yields -1 for a missing or non-numeric field, which fails both checks below.
        val version = challenge.optInt("v", -1)
        val iterations = challenge.optInt("iterations", -1)
        if (version != VERSION) throw WeakChallengeException("unknown challenge version $version")
        // `alg` is only checked when present; if present it must be ours.
        val alg = challenge.optString("alg", "")
        if (challenge.has("alg") && alg != ALG) throw WeakChallengeException("unknown alg")
        if (iterations < MIN_ITERATIONS) throw WeakChallengeException("iterations $iterations < $MIN_ITERATIONS")
        // The ceiling bounds how long a viewer can be made to spend deriving.
        if (iterations > 10_000_000) throw WeakChallengeException("iterations $iterations too high")

        // A missing salt or host_nonce throws JSONException, and bad Base64 throws
        // IllegalArgumentException, not WeakChallengeException.
        val salt = unb64(challenge.getString("salt"))
        val hostNonceB64 = challenge.getString("host_nonce")
        val key = deriveKey(password, salt, iterations)
        val viewerNonceB64 = b64(viewerNonce)
        val mac = proof(key, transcript(sessionId, viewerId, hostId, hostNonceB64, viewerNonceB64))
        key.fill(0) // best-effort wipe of the derived key
        return JSONObject().put("v", VERSION).put("viewer_nonce", viewerNonceB64).put("proof", b64(mac))
    }

    /**
     * Verify the viewer's [authProof] against a [key] the host derived. Constant-time on the
     * MAC compare; returns false (never throws) on a missing or malformed field. Only `v` is
     * checked among the header fields.
     */
    fun verify(
        key: ByteArray,
        authProof: JSONObject?,
        sessionId: String,
        viewerId: String,
        hostId: String,
        hostNonceB64: String,
    ): Boolean {
        if (authProof == null || authProof.optInt("v", -1) != VERSION) return false
        val viewerNonceB64 = authProof.optString("viewer_nonce", "")
        // A missing proof decodes to an empty array, which never equals a 32-byte MAC; bad Base64
        // returns false here.
        val given = runCatching { unb64(authProof.optString("proof", "")) }.getOrElse { return false }
        // The nonce goes into the transcript as its Base64 text, never decoded.
        if (viewerNonceB64.isEmpty() || viewerNonceB64.length > 128) return false
        val expected = proof(key, transcript(sessionId, viewerId, hostId, hostNonceB64, viewerNonceB64))
        // isEqual returns false on a length mismatch and compares equal-length arrays without
        // early exit.
        return MessageDigest.isEqual(expected, given)
    }

    /**
     * Calibrate PBKDF2 iterations so one derivation takes about [targetMs] on this device,
     * clamped to `[MIN_ITERATIONS, DEFAULT_ITERATIONS]`.
     */
    fun calibrateIterations(targetMs: Long = 1000): Int {
        val sample = 20_000
        val t0 = System.nanoTime()
        deriveKey("calibration", ByteArray(16), sample)
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000.0
        // A zero reading comes from coarse timer resolution, leaving no usable rate.
        if (elapsedMs <= 0.0) return DEFAULT_ITERATIONS
        // Example: 20,000 iterations in 50 ms with targetMs 1000 gives 400,000, clamped to
        // 300,000; 400 ms gives 50,000, raised to 100,000.
        val est = (sample * targetMs / elapsedMs).toInt()
        return est.coerceIn(MIN_ITERATIONS, DEFAULT_ITERATIONS)
    }
}
