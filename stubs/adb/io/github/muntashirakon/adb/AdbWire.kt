// Stands in for libadb-android's protocol internals (AdbProtocol, PairingConnectionCtx, Spake2,
// AndroidPubkey): the ADB message framing, the wireless-debugging TLS set-up and the pairing exchange,
// shared by the client (AbsAdbConnectionManager) and the device stand-in (StandInAdbd).
//
// Pairing follows ADB's own flow: TLS 1.3, then a SPAKE2 exchange of pairing packets (version 1,
// type, big-endian size), then HKDF-SHA256 ("adb pairing_auth aes-128-gcm key") to AES-128-GCM and an
// encrypted 8192-byte PeerInfo carrying the client's ADB public key. Two parts differ from a phone's
// adbd: SPAKE2 runs on P-256 through BouncyCastle (M and N hashed to the curve from fixed seeds), not
// on edwards25519 with BoringSSL's constants, and the password is bound to the TLS channel by the
// SHA-256 of both certificates instead of the TLS keying-material exporter, which JSSE lacks.
package io.github.muntashirakon.adb

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

internal object AdbWire {
    const val A_CNXN = 0x4e584e43
    const val A_OPEN = 0x4e45504f
    const val A_OKAY = 0x59414b4f
    const val A_CLSE = 0x45534c43
    const val A_WRTE = 0x45545257
    const val A_STLS = 0x534c5453
    const val VERSION = 0x01000001
    const val STLS_VERSION = 0x01000000
    const val MAX_PAYLOAD = 1024 * 1024

    class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** 24-byte little-endian header (command, arg0, arg1, length, byte sum, ~command), then the payload. */
    fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        synchronized(out) { out.write(h.array()); out.write(payload); out.flush() }
    }

    fun read(input: InputStream): Message {
        val d = DataInputStream(input)
        val h = ByteArray(24).also { d.readFully(it) }
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int; val arg0 = b.int; val arg1 = b.int; val len = b.int
        if (b.getInt(20) != command.inv() || len !in 0..MAX_PAYLOAD) throw java.io.IOException("bad ADB header")
        return Message(command, arg0, arg1, ByteArray(len).also { d.readFully(it) })
    }

    /** A TLS 1.3 context presenting [cert]; the peer's certificate is accepted when [trust] says so. */
    fun tls(key: PrivateKey, cert: X509Certificate, trust: (X509Certificate) -> Boolean): SSLContext {
        val km = object : X509ExtendedKeyManager() {
            override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf("adb")
            override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?) =
                if (keyType?.contains(key.algorithm) == true) "adb" else null
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf("adb")
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) =
                if (keyType == key.algorithm) "adb" else null
            override fun getCertificateChain(alias: String?) = arrayOf(cert)
            override fun getPrivateKey(alias: String?) = key
        }
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            private fun check(chain: Array<X509Certificate>) {
                if (chain.isEmpty() || !trust(chain[0])) throw CertificateException("key not paired")
            }
        }
        return SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(km), arrayOf(tm), SecureRandom()) }
    }

    fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run { parts.forEach(::update); digest() }

    // ---- ADB public key (android_pubkey format: words, n0inv, modulus LE, R^2 mod n LE, exponent) ----

    fun encodePublicKey(key: RSAPublicKey, name: String): ByteArray {
        val n = key.modulus; val words = n.bitLength().plus(31) / 32
        val b = ByteBuffer.allocate(12 + 8 * words).order(ByteOrder.LITTLE_ENDIAN)
        val r32 = BigInteger.ONE.shiftLeft(32)
        b.putInt(words).putInt(r32.subtract(n.modInverse(r32)).toInt())
        b.put(le(n, words * 4)).put(le(BigInteger.ONE.shiftLeft(words * 32).pow(2).mod(n), words * 4))
        b.putInt(key.publicExponent.toInt())
        return (Base64.getEncoder().encodeToString(b.array()) + " $name\u0000").toByteArray()
    }

    fun decodePublicKey(text: ByteArray): RSAPublicKey {
        val raw = Base64.getDecoder().decode(String(text).substringBefore(' ').trim('\u0000'))
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int; b.int
        val mod = ByteArray(words * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + words * 4)
        val spec = RSAPublicKeySpec(BigInteger(1, mod), BigInteger.valueOf(b.int.toLong()))
        return java.security.KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
    }

    private fun le(v: BigInteger, size: Int): ByteArray {
        val be = v.toByteArray().let { if (it.size > size) it.copyOfRange(it.size - size, it.size) else it }
        return ByteArray(size).also { out -> be.reversedArray().copyInto(out) }
    }

    // ---- pairing ----

    const val PAIR_SPAKE2 = 0
    const val PAIR_PEER_INFO = 1
    const val PEER_RSA_PUB_KEY = 0
    const val PEER_DEVICE_GUID = 1
    private const val PEER_INFO_SIZE = 8192

    fun writePacket(out: OutputStream, type: Int, payload: ByteArray) {
        out.write(ByteBuffer.allocate(6).put(1).put(type.toByte()).putInt(payload.size).array())
        out.write(payload); out.flush()
    }

    fun readPacket(input: InputStream, type: Int): ByteArray {
        val d = DataInputStream(input)
        val h = ByteArray(6).also { d.readFully(it) }
        val size = ByteBuffer.wrap(h, 2, 4).int
        if (h[0].toInt() != 1 || h[1].toInt() != type || size !in 1..PEER_INFO_SIZE * 2) throw java.io.IOException("bad pairing packet")
        return ByteArray(size).also { d.readFully(it) }
    }

    /** Password bound to this TLS channel: the code, then the SHA-256 of the server's and the client's certificate. */
    fun pairingPassword(code: String, s: SSLSocket, client: Boolean): ByteArray {
        val local = s.session.localCertificates[0].encoded; val peer = s.session.peerCertificates[0].encoded
        return code.toByteArray() + if (client) sha256(peer) + sha256(local) else sha256(local) + sha256(peer)
    }

    fun peerInfo(type: Int, data: ByteArray): ByteArray =
        ByteArray(PEER_INFO_SIZE).also { it[0] = type.toByte(); data.copyInto(it, 1, 0, minOf(data.size, PEER_INFO_SIZE - 1)) }

    /** AES-128-GCM with the key HKDF'd from the SPAKE2 key and a per-direction counter nonce. */
    class PairingCipher(spakeKey: ByteArray) {
        private val key = ByteArray(16).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(spakeKey, null, "adb pairing_auth aes-128-gcm key".toByteArray())) }
                .generateBytes(it, 0, 16)
        }
        private var encCount = 0L
        private var decCount = 0L
        private fun run(mode: Int, n: Long, data: ByteArray): ByteArray {
            val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(n).array()
            return javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                .apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }.doFinal(data)
        }
        fun encrypt(data: ByteArray) = run(javax.crypto.Cipher.ENCRYPT_MODE, encCount++, data)
        /** Throws when the peer used another password. */
        fun decrypt(data: ByteArray) = run(javax.crypto.Cipher.DECRYPT_MODE, decCount++, data)
    }

    /** SPAKE2 (client = A with M, server = B with N); [finish] gives the 64-byte shared key. */
    class Spake2(private val client: Boolean, password: ByteArray) {
        private val pwHash = MessageDigest.getInstance("SHA-512").digest(password)
        private val w = BigInteger(1, pwHash).mod(n)
        private val x = BigInteger(n.bitLength() + 64, SecureRandom()).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val message: ByteArray = g.multiply(x).add((if (client) m else nPoint).multiply(w)).normalize().getEncoded(true)

        fun finish(peer: ByteArray): ByteArray {
            val q = curve.curve.decodePoint(peer).subtract((if (client) nPoint else m).multiply(w))
            val k = q.multiply(x).normalize()
            if (k.isInfinity) throw java.io.IOException("bad SPAKE2 message")
            val (a, b) = if (client) message to peer else peer to message
            val md = MessageDigest.getInstance("SHA-512")
            for (part in listOf("adb pair client\u0000".toByteArray(), "adb pair server\u0000".toByteArray(), a, b, k.getEncoded(true), pwHash)) {
                md.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array()); md.update(part)
            }
            return md.digest()
        }

        private companion object {
            val curve = CustomNamedCurves.getByName("secp256r1")
            val n: BigInteger = curve.n
            val g: ECPoint = curve.g
            val m = toPoint("adb pair SPAKE2 M")
            val nPoint = toPoint("adb pair SPAKE2 N")

            /** Try-and-increment onto the curve, so nobody knows the discrete log of M or N. */
            fun toPoint(seed: String): ECPoint {
                var i = 0
                while (true) {
                    runCatching { return curve.curve.decodePoint(byteArrayOf(2) + sha256(seed.toByteArray(), byteArrayOf(i.toByte()))) }
                    i++
                }
            }
        }
    }
}
