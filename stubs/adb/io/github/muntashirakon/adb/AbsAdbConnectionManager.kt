// Stands in for libadb-android's io.github.muntashirakon.adb.AbsAdbConnectionManager: an ADB client
// for wireless debugging. Pairing and the wire protocol are in AdbWire; a connection sends CNXN, is
// answered STLS, upgrades to TLS 1.3 with our identity's key and certificate (the device admits only
// paired keys), then reads the device's CNXN and multiplexes OPEN/OKAY/WRTE/CLSE streams.
package io.github.muntashirakon.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket

abstract class AbsAdbConnectionManager {
    protected abstract fun getPrivateKey(): PrivateKey
    protected abstract fun getCertificate(): Certificate
    protected abstract fun getDeviceName(): String

    /** Android API level of this device; wireless debugging (TLS) exists from 30. */
    protected var apiLevel = 0
        private set

    fun setApi(api: Int) { apiLevel = api }

    @Volatile private var connection: Connection? = null

    val isConnected: Boolean get() = connection?.alive == true

    private fun x509(): X509Certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(getCertificate().encoded.inputStream()) as X509Certificate

    /**
     * Pairs with the device's pairing service using the code shown on it; the device then
     * knows our public key. False when the code is wrong.
     */
    fun pair(host: String, port: Int, code: String): Boolean {
        val cert = x509()
        val ctx = AdbWire.tls(getPrivateKey(), cert) { true }
        (ctx.socketFactory.createSocket(Socket().apply { connect(InetSocketAddress(host, port), 10_000) }, host, port, true) as SSLSocket).use { s ->
            s.useClientMode = true
            s.soTimeout = 10_000
            s.startHandshake()
            val out = s.outputStream; val input = s.inputStream
            val spake = AdbWire.Spake2(client = true, AdbWire.pairingPassword(code, s, client = true))
            AdbWire.writePacket(out, AdbWire.PAIR_SPAKE2, spake.message)
            val cipher = AdbWire.PairingCipher(spake.finish(AdbWire.readPacket(input, AdbWire.PAIR_SPAKE2)))
            val ours = AdbWire.peerInfo(AdbWire.PEER_RSA_PUB_KEY, AdbWire.encodePublicKey(cert.publicKey as RSAPublicKey, getDeviceName()))
            // A device that could not decrypt ours (another code) hangs up instead of answering.
            return runCatching {
                AdbWire.writePacket(out, AdbWire.PAIR_PEER_INFO, cipher.encrypt(ours))
                cipher.decrypt(AdbWire.readPacket(input, AdbWire.PAIR_PEER_INFO))
            }.isSuccess
        }
    }

    /** Connects over TLS; throws [AdbPairingRequiredException] when the device does not know our key. */
    @Synchronized
    fun connect(host: String, port: Int): Boolean {
        if (isConnected) return true
        val raw = Socket().apply { connect(InetSocketAddress(host, port), 10_000); soTimeout = 10_000; tcpNoDelay = true }
        try {
            AdbWire.write(raw.getOutputStream(), AdbWire.A_CNXN, AdbWire.VERSION, AdbWire.MAX_PAYLOAD, "host::\u0000".toByteArray())
            val first = AdbWire.read(raw.getInputStream())
            if (first.command != AdbWire.A_STLS) throw IOException("device did not offer TLS")
            AdbWire.write(raw.getOutputStream(), AdbWire.A_STLS, AdbWire.STLS_VERSION, 0)
            val s = AdbWire.tls(getPrivateKey(), x509()) { true }.socketFactory
                .createSocket(raw, host, port, true) as SSLSocket
            s.useClientMode = true
            val cnxn = try {
                s.startHandshake()
                AdbWire.read(s.inputStream)
            } catch (e: IOException) {
                // The device ends the handshake (an alert, or just the socket) when it does not know our key.
                throw AdbPairingRequiredException("device rejected our key: ${e.message}")
            }
            if (cnxn.command != AdbWire.A_CNXN) throw IOException("expected CNXN")
            s.soTimeout = 0
            connection = Connection(s).also { it.start() }
            return true
        } catch (t: Throwable) {
            runCatching { raw.close() }
            throw t
        }
    }

    /**
     * Finds the device's TLS connect service: first the port in the `rd.adb.port` property
     * (default 5555, the classic ADB TCP port) on 127.0.0.1, then NSD `_adb-tls-connect._tcp`
     * for up to [timeoutMs].
     */
    fun autoConnect(context: Context, timeoutMs: Long): Boolean {
        if (isConnected) return true
        val port = System.getProperty("rd.adb.port")?.toIntOrNull() ?: 5555
        try {
            return connect("127.0.0.1", port)
        } catch (e: AdbPairingRequiredException) {
            throw e
        } catch (_: IOException) {
        }
        val found = discoverConnect(context, timeoutMs) ?: return false
        return connect(found.first, found.second)
    }

    private fun discoverConnect(context: Context, timeoutMs: Long): Pair<String, Int>? {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        val done = CountDownLatch(1)
        var result: Pair<String, Int>? = null
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { done.countDown() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        result = (info.host?.hostAddress ?: return) to info.port; done.countDown()
                    }
                })
            }
        }
        return try {
            nsd.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            runCatching { nsd.stopServiceDiscovery(listener) }
            result
        } catch (_: Exception) {
            null
        }
    }

    /** Opens a stream such as `shell:ls`; throws when the device refuses it. */
    fun openStream(destination: String): AdbStream {
        val c = connection?.takeIf { it.alive } ?: throw IOException("not connected")
        val stream = AdbStream(c, c.nextId.getAndIncrement())
        c.streams[stream.localId] = stream
        c.send(AdbWire.A_OPEN, stream.localId, 0, (destination + "\u0000").toByteArray())
        // No OKAY (remote id 0) means refused; a CLSE after OKAY is a command that already finished.
        if (!stream.opened.await(10, TimeUnit.SECONDS) || stream.remoteId == 0) {
            c.streams.remove(stream.localId)
            throw IOException("device refused $destination")
        }
        return stream
    }

    fun disconnect() {
        connection?.close()
        connection = null
    }

    /** One TLS connection and its reader thread, which routes OKAY/WRTE/CLSE to the streams by id. */
    internal class Connection(private val socket: SSLSocket) {
        val streams = ConcurrentHashMap<Int, AdbStream>()
        val nextId = AtomicInteger(1)
        @Volatile var alive = true
            private set
        private val out = socket.outputStream

        fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) = AdbWire.write(out, command, arg0, arg1, payload)

        fun start() = Thread({
            try {
                while (true) {
                    val m = AdbWire.read(socket.inputStream)
                    val stream = streams[m.arg1] ?: continue
                    when (m.command) {
                        AdbWire.A_OKAY -> { stream.remoteId = m.arg0; stream.opened.countDown() }
                        AdbWire.A_WRTE -> { stream.onData(m.payload); send(AdbWire.A_OKAY, stream.localId, m.arg0) }
                        AdbWire.A_CLSE -> { streams.remove(m.arg1); stream.onClosed() }
                    }
                }
            } catch (_: IOException) {
            } finally {
                close()
            }
        }, "adb-reader").apply { isDaemon = true }.start()

        fun close() {
            alive = false
            runCatching { socket.close() }
            streams.values.forEach { it.onClosed() }
            streams.clear()
        }
    }
}
