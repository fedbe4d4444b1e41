package com.cybetro.remotedesk.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cybetro.remotedesk.shizuku.ShizukuShell
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbPairingRequiredException
import io.github.muntashirakon.adb.AdbStream
import java.io.ByteArrayOutputStream
import java.security.Security
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.conscrypt.Conscrypt

/**
 * Self-hosted ADB over RemoteDesk's own pairing. The flow is the standard
 * wireless-debugging dance:
 *
 *   1. Pair: `pair(host, pairPort, code)` — the code from Developer options
 *      comes from the user.
 *   2. Connect: `autoConnect()` or `connect(host, port)`.
 *   3. Execute shell: `exec(cmd)` — runs over a `shell:` ADB stream.
 *
 * `discoverPairing` finds the pairing port via NSD.
 */
object AdbManager {
    private const val TAG = "Rd.AdbManager"

    enum class State { DISCONNECTED, NEEDS_PAIRING, CONNECTING, CONNECTED }

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state.asStateFlow()

    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        // Only the first call stores a context and sets up Conscrypt; later calls are no-ops, even
        // with a different context.
        if (appContext == null) {
            appContext = context.applicationContext
            // Best-effort: install Conscrypt as the top security provider for
            // the ADB TLS socket; on failure the system provider stays in use.
            try {
                if (Conscrypt.isAvailable() && Security.getProvider("Conscrypt") == null) {
                    // Position 1 gives Conscrypt top priority, and the null check keeps a second
                    // copy from being inserted.
                    Security.insertProviderAt(Conscrypt.newProvider(), 1)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "conscrypt init failed", t)
            }
        }
    }

    /**
     * This throws IllegalStateException before init(); isConnected() turns that into false, while
     * pair() and connect() log it as a failure.
     */
    private fun manager(): AbsAdbConnectionManager =
        RdAdbConnectionManager.getInstance(checkNotNull(appContext) { "AdbManager.init() not called" })

    fun isConnected(): Boolean = runCatching { manager().isConnected }.getOrDefault(false)

    /** Blocking pair — call off the main thread. Returns true if the host accepted the code. */
    fun pair(host: String, port: Int, code: String): Boolean {
        val ok = try { manager().pair(host, port, code) } catch (t: Throwable) { Log.w(TAG, "pair failed", t); false }
        Log.i(TAG, "pair($host:$port) = $ok")
        return ok
    }

    /**
     * Discover the pairing service via NSD so the caller doesn't need to type
     * the port. The user still reads the pairing code from Developer options.
     * Returns a function that stops the discovery.
     */
    fun discoverPairing(context: Context, onFound: (host: String, port: Int) -> Unit): () -> Unit {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return {}
        val main = Handler(Looper.getMainLooper())
        // This stays a no-op if discoverServices throws, so callers can always invoke the returned
        // function.
        var stop: () -> Unit = {}
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "pairing discovery start failed: $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Other service types reported to this listener are ignored.
                if (!serviceInfo.serviceType.contains("adb-tls-pairing")) return
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        Log.w(TAG, "pairing resolve failed: $errorCode")
                    }
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        // A resolved service with no host address is dropped without calling
                        // onFound.
                        val host = info.host?.hostAddress ?: return
                        Log.i(TAG, "pairing service discovered at $host:${info.port}")
                        // NSD callbacks arrive off the main thread; onFound always runs on the
                        // main looper.
                        main.post { onFound(host, info.port) }
                    }
                })
            }
        }
        try {
            nsd.discoverServices("_adb-tls-pairing._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
            // Errors from stopping, such as stopping twice, are swallowed.
            stop = {
                try { nsd.stopServiceDiscovery(listener) } catch (_: Throwable) {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "pairing discovery unavailable", e)
        }
        return stop
    }

    /**
     * Ten seconds.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000L

    /**
     * Connects using the saved pairing. Blocks for up to [CONNECT_TIMEOUT_MS];
     * call off the main thread.
     */
    fun autoConnect(): Boolean {
        // Without init() this returns false and leaves the state unchanged.
        val ctx = appContext ?: return false
        // Turn wireless debugging on ourselves when WRITE_SECURE_SETTINGS is held.
        ensureWirelessDebuggingOn()
        _state.value = State.CONNECTING
        return try {
            val ok = manager().autoConnect(ctx, CONNECT_TIMEOUT_MS)
            _state.value = if (ok) State.CONNECTED else State.DISCONNECTED
            Log.i(TAG, "autoConnect = $ok")
            // Once connected, try to obtain WRITE_SECURE_SETTINGS so later runs can enable
            // wireless debugging without the user.
            if (ok) ensureSelfGrantedSecureSettings()
            ok
        } catch (e: AdbPairingRequiredException) {
            Log.i(TAG, "autoConnect: pairing required")
            _state.value = State.NEEDS_PAIRING
            false
        } catch (e: Exception) {
            Log.w(TAG, "autoConnect failed", e)
            _state.value = State.DISCONNECTED
            false
        }
    }

    /**
     * Before init(), manager() throws inside the try, so this returns false with state
     * DISCONNECTED.
     */
    fun connect(host: String, port: Int): Boolean {
        _state.value = State.CONNECTING
        return try {
            val ok = manager().connect(host, port)
            _state.value = if (ok) State.CONNECTED else State.DISCONNECTED
            ok
        } catch (e: AdbPairingRequiredException) {
            _state.value = State.NEEDS_PAIRING
            false
        } catch (e: Exception) {
            Log.w(TAG, "connect failed", e)
            _state.value = State.DISCONNECTED
            false
        }
    }

    /** Whether WRITE_SECURE_SETTINGS is actually held by the app. */
    fun canWriteSecureSettings(): Boolean {
        val ctx = appContext ?: return false
        return ctx.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Turns the `adb_wifi_enabled` setting on if it is off, which needs
     * WRITE_SECURE_SETTINGS.
     *
     * Returns true if wireless debugging is already on or was just enabled.
     */
    fun ensureWirelessDebuggingOn(): Boolean {
        val ctx = appContext ?: return false
        if (!canWriteSecureSettings()) return false // needs WRITE_SECURE_SETTINGS
        val cr = ctx.contentResolver
        val current = runCatching {
            // A missing or unreadable setting counts as off, so a write is attempted.
            android.provider.Settings.Global.getInt(cr, "adb_wifi_enabled", 0)
        }.getOrDefault(0)
        if (current == 1) return true
        val turned = runCatching {
            android.provider.Settings.Global.putInt(cr, "adb_wifi_enabled", 1)
        }.getOrElse { t ->
            Log.w(TAG, "could not enable adb_wifi_enabled", t); false
        }
        Log.i(TAG, "ensureWirelessDebuggingOn: re-enabled=$turned")
        if (turned) Thread.sleep(1_500) // give the daemon a beat to start advertising
        return turned
    }

    /**
     * Best-effort: if WRITE_SECURE_SETTINGS is not held yet, try to grant it
     * to the app with `pm grant` through [ShizukuShell] and log the result.
     */
    fun ensureSelfGrantedSecureSettings() {
        if (canWriteSecureSettings()) return
        val pkg = appContext?.packageName ?: return
        val ok = ShizukuShell.sh(
            "pm", "grant", pkg, "android.permission.WRITE_SECURE_SETTINGS",
        )
        Log.i(TAG, "self-grant WRITE_SECURE_SETTINGS = $ok (held=${canWriteSecureSettings()})")
    }

    /**
     * Open a raw `shell:` stream and grab its stdout. Synchronous. We close
     * the stream after consuming what's readable so we don't leak AdbStreams.
     */
    fun exec(command: String): String? {
        // Null means not connected or the stream failed to open; an empty string means reading the
        // output failed.
        if (!isConnected()) return null
        val stream: AdbStream = try {
            manager().openStream("shell:$command")
        } catch (t: Throwable) {
            Log.w(TAG, "openStream failed: $command", t); return null
        }
        return try {
            val input = stream.openInputStream()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (true) {
                // A read error ends the loop like end of stream, so output read so far is still
                // returned.
                val n = try { input.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                out.write(buf, 0, n)
            }
            // Decoding once at the end keeps multibyte UTF-8 characters that straddle two reads
            // intact.
            out.toString("UTF-8")
        } catch (_: Exception) {
            ""
        } finally {
            try { stream.close() } catch (_: Throwable) {}
        }
    }

    fun disconnect() {
        runCatching { manager().disconnect() }
        // The state is reset even when disconnecting throws.
        _state.value = State.DISCONNECTED
    }
}
