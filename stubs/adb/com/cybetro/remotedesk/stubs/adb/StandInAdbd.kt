// Stands in for the phone's adbd with wireless debugging on: a pairing service that answers to the
// code it was given and a TLS connect service that admits only paired keys and runs `shell:` commands
// with /bin/sh, where the phone's own tools (appops, input, settings, wm) take each command as a phone
// would: no output, success, and the line kept in [toolCommands]. Both listen on 127.0.0.1 and speak
// what AdbWire describes.
package com.cybetro.remotedesk.stubs.adb

import io.github.muntashirakon.adb.AdbWire
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Ports 0 pick free ones; see [pairingPort] and [connectPort]. */
class StandInAdbd(private val code: String, pairPort: Int = 0, connectPort: Int = 0) : Closeable {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val cert: X509Certificate = X500Name("CN=adbd").let { name ->
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L), name, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        )
    }
    private val guid = "adb-" + UUID.randomUUID()
    private val paired = ConcurrentHashMap.newKeySet<BigInteger>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val pairServer = ServerSocket(pairPort, 50, loopback)
    private val connectServer = ServerSocket(connectPort, 50, loopback)

    private val toolLog = File.createTempFile("adbd-tools", ".log").apply { deleteOnExit() }
    /** Shell functions that stand in for the phone's tools, defined ahead of each command. */
    private val tools = listOf("appops", "input", "settings", "wm")
        .joinToString("") { "$it() { echo \"$it \$*\" >> '${toolLog.path}'; }; " }

    /** Each command given to the phone's tools, in order. */
    val toolCommands: List<String> get() = toolLog.readLines()
    val pairingPort: Int get() = pairServer.localPort
    val connectPort: Int get() = connectServer.localPort

    fun start(): StandInAdbd {
        serve(pairServer, ::pairSession)
        serve(connectServer, ::connectSession)
        return this
    }

    override fun close() { pairServer.close(); connectServer.close() }

    private fun serve(server: ServerSocket, session: (Socket) -> Unit) = Thread({
        while (!server.isClosed) {
            val s = try { server.accept().apply { tcpNoDelay = true } } catch (_: IOException) { break }
            Thread({ try { s.use(session) } catch (_: Exception) {} }, "adbd-session").apply { isDaemon = true }.start()
        }
    }, "adbd-accept").apply { isDaemon = true }.start()

    private fun serverTls(raw: Socket, trust: (X509Certificate) -> Boolean): SSLSocket =
        (AdbWire.tls(keys.private, cert, trust).socketFactory.createSocket(raw, null, raw.port, true) as SSLSocket)
            .apply { useClientMode = false; needClientAuth = true; startHandshake() }

    /** Learns the client's key when its PeerInfo decrypts, i.e. it used our code. */
    private fun pairSession(raw: Socket) {
        val s = serverTls(raw) { true }
        val spake = AdbWire.Spake2(client = false, AdbWire.pairingPassword(code, s, client = false))
        val theirs = AdbWire.readPacket(s.inputStream, AdbWire.PAIR_SPAKE2)
        AdbWire.writePacket(s.outputStream, AdbWire.PAIR_SPAKE2, spake.message)
        val cipher = AdbWire.PairingCipher(spake.finish(theirs))
        val info = cipher.decrypt(AdbWire.readPacket(s.inputStream, AdbWire.PAIR_PEER_INFO))
        if (info[0].toInt() != AdbWire.PEER_RSA_PUB_KEY) return
        paired += AdbWire.decodePublicKey(info.copyOfRange(1, info.size)).modulus
        AdbWire.writePacket(s.outputStream, AdbWire.PAIR_PEER_INFO, cipher.encrypt(AdbWire.peerInfo(AdbWire.PEER_DEVICE_GUID, guid.toByteArray())))
    }

    private fun connectSession(raw: Socket) {
        if (AdbWire.read(raw.getInputStream()).command != AdbWire.A_CNXN) return
        AdbWire.write(raw.getOutputStream(), AdbWire.A_STLS, AdbWire.STLS_VERSION, 0)
        if (AdbWire.read(raw.getInputStream()).command != AdbWire.A_STLS) return
        val s = serverTls(raw) { (it.publicKey as? RSAPublicKey)?.modulus in paired }
        val out = s.outputStream
        AdbWire.write(out, AdbWire.A_CNXN, AdbWire.VERSION, AdbWire.MAX_PAYLOAD, "device::ro.product.name=standin;ro.product.model=StandIn;\u0000".toByteArray())
        val acks = ConcurrentHashMap<Int, Semaphore>()
        val ids = AtomicInteger(1)
        while (true) {
            val m = AdbWire.read(s.inputStream)
            when (m.command) {
                AdbWire.A_OPEN -> {
                    val dest = String(m.payload).trimEnd('\u0000')
                    if (!dest.startsWith("shell:")) { AdbWire.write(out, AdbWire.A_CLSE, 0, m.arg0); continue }
                    val id = ids.getAndIncrement()
                    val ack = Semaphore(0).also { acks[id] = it }
                    AdbWire.write(out, AdbWire.A_OKAY, id, m.arg0)
                    Thread({ shell(dest.removePrefix("shell:"), id, m.arg0, ack, out, acks) }, "adbd-shell").apply { isDaemon = true }.start()
                }
                AdbWire.A_OKAY -> acks[m.arg1]?.release()
                AdbWire.A_CLSE -> acks.remove(m.arg1)?.release()
            }
        }
    }

    /** Sends the command's output in WRTEs, each after the previous OKAY, then CLSE. */
    private fun shell(command: String, id: Int, remote: Int, ack: Semaphore, out: java.io.OutputStream, acks: MutableMap<Int, Semaphore>) {
        val p = ProcessBuilder("/bin/sh", "-c", tools + command).redirectErrorStream(true).start()
        try {
            p.outputStream.close()
            val buf = ByteArray(4096)
            while (true) {
                val n = p.inputStream.read(buf)
                if (n < 0 || id !in acks) break
                AdbWire.write(out, AdbWire.A_WRTE, id, remote, buf.copyOf(n))
                if (!ack.tryAcquire(10, TimeUnit.SECONDS)) break
            }
            if (acks.remove(id) != null) AdbWire.write(out, AdbWire.A_CLSE, id, remote)
        } catch (_: IOException) {
        } finally {
            p.destroy()
        }
    }
}
