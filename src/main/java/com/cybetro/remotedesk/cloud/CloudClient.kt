package com.cybetro.remotedesk.cloud

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.cybetro.remotedesk.adb.AdbManager
import com.cybetro.remotedesk.auth.AuthManager
import com.cybetro.remotedesk.host.BootStorage
import com.cybetro.remotedesk.host.HeadlessCapture
import com.cybetro.remotedesk.shizuku.ShizukuShell
import com.cybetro.remotedesk.webrtc.IceServerSpec
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * The cloud plane: device id and key, registration with the server, signaling,
 * presence, unattended access and the diagnostic session log.
 *
 * Owns two long-lived backends:
 *  - [api] — REST client.
 *  - [signaling] — [CloudSignaling] holding the WebSocket, presence, the
 *    incoming-session lifecycle ([CloudSession]) and ICE fetching.
 */
class CloudClient private constructor(context: Context) {

    sealed interface CloudState {
        data object Starting : CloudState
        data object Registering : CloudState
        data object NeedsName : CloudState
        data class Connecting(val id: String) : CloudState
        data class Online(val id: String, val name: String) : CloudState
        data class PendingApproval(val id: String) : CloudState
        data class Disabled(val id: String) : CloudState
        data class Offline(val id: String?, val reason: String, val retryInMs: Long?) : CloudState
    }

    interface HostHandler {
        /** Called when an incoming session is ready for WebRTC, with its ICE servers. */
        fun onHostSessionReady(session: CloudSession, iceServers: List<IceServerSpec>)
    }

    // --- Identity / config ---
    val baseUrl: String = "https://relay.example"
    /** Prefs keys for the device id, status and label are scoped by the API origin. */
    private fun idKey(what: String) = "$what@${endpoints.base}"
    /**
     * Only the application context is kept, so the singleton never holds an Activity.
     */
    private val app = context.applicationContext
    private val prefs: SharedPreferences = BootStorage.prefs(app, "cloud")
    /**
     * SupervisorJob keeps one failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A single thread runs registration, key loading and unattended changes strictly in order. As
     * a daemon thread it does not keep the process alive.
     */
    private val bg = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cloud-client").apply { isDaemon = true }
    }

    /**
     * Stays Starting until the bg thread has loaded the key.
     */
    private val _state = MutableStateFlow<CloudState>(CloudState.Starting)
    val state: StateFlow<CloudState> = _state
    private val _myId = MutableStateFlow<String?>(null)
    val myId: StateFlow<String?> = _myId
    private val _incoming = MutableStateFlow<CloudSession?>(null)
    val incoming: StateFlow<CloudSession?> = _incoming

    /** Known peers (id and name). */
    val deviceBook = DeviceBook.of(app)

    /** Unattended access is on: a password exists and the user enabled it. It starts from the saved
     *  switch, so a service started at boot does not stop before the record is read back. */
    private val _unattendedEnabled = MutableStateFlow(prefs.getBoolean(KEY_UNATTENDED_FLAG, false))
    val unattendedEnabled: StateFlow<Boolean> = _unattendedEnabled
    /** A password record exists (enabled implies this). */
    private val _hasUnattendedPassword = MutableStateFlow(false)
    val hasUnattendedPassword: StateFlow<Boolean> = _hasUnattendedPassword
    /** Setting a callback while unattended access is on invokes it right away. */
    @Volatile
    var reachability: ((Context, Boolean) -> Unit)? = null
        set(value) {
            field = value
            // Enabled state fires the callback at once with true; nothing is sent while disabled.
            if (value != null && _unattendedEnabled.value) value(app, true)
        }
    fun setPresenceListener(listener: ((Map<String, Boolean>) -> Unit)?) { presenceListener = listener }
    @Volatile private var presenceListener: ((Map<String, Boolean>) -> Unit)? = null

    // --- Log ---
    private val logFile: File = File(BootStorage.filesDir(app), "cloud_sessions.log")
    /**
     * Synchronized so trimming and appending from different threads never interleave.
     */
    @Synchronized
    fun log(line: String) {
        CloudLog.i("CloudClient", line)
        // File errors are swallowed; the logcat line above is still written.
        runCatching {
            // Past 128 KiB (131072 bytes) the file is cut to its last 500 lines before appending.
            if (logFile.length() > 128 * 1024) {
                val tail = logFile.readLines().takeLast(500)
                logFile.writeText(tail.joinToString("\n", postfix = "\n"))
            }
            // A new formatter per call because SimpleDateFormat is not thread-safe. Locale.US
            // keeps the digits ASCII.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            logFile.appendText("$ts $line\n")
        }
    }
    /**
     * Returns an empty list when the file is missing or unreadable.
     */
    fun sessionLog(maxLines: Int = 100): List<String> =
        runCatching { logFile.readLines().takeLast(maxLines) }.getOrDefault(emptyList())

    // --- Device keypair ---
    private val keyProxy = object : DeviceKeyProvider {
        // Late-bound: the key is loaded on the background thread and may be missing.
        private val k: DeviceKeyProvider get() = key ?: error("device key not loaded")
        // These throw until key is set, but ensureRegistered starts signaling only after it has a
        // non-null key.
        override fun publicKeyBase64(): String = k.publicKeyBase64()
        override fun sign(data: ByteArray): ByteArray = k.sign(data)
        override val storage: String get() = key?.storage ?: "?"
    }
    @Volatile private var key: DeviceKeyProvider? = null

    // --- REST (signed) ---
    private val endpoints = CloudEndpoints(serverOverride ?: baseUrl)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    private val api = CloudApi(http, endpoints)

    // --- Signaling (socket lifecycle + session mux) ---
    // Own client: the shared one's 20 s read timeout would drop an idle control socket.
    private val wsHttp = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS).build()
    private val unattendedFile: File =
        File(BootStorage.noBackupFilesDir(app), "unattended.bin")
    /** Moves a record left in the app's own no-backup dir to the BootStorage location. */
    init {
        BootStorage.migrateFile(
            File(app.noBackupFilesDir, "unattended.bin"), unattendedFile)
    }
    /** Unattended password: a file-backed record sealed with a keystore box; whether one exists is read here. */
    private val unattendedStore = FileUnattendedSecretStore(unattendedFile, KeystoreSecretBox())
    /** The gate sees the record only while the switch is on, and is guarded by a throttle whose
     *  state is persisted in prefs. */
    private val unattendedHost = UnattendedHost(
        store = object : UnattendedSecretStore by unattendedStore {
            override fun load() = if (_unattendedEnabled.value) unattendedStore.load() else null
        },
        throttle = UnattendedThrottle(
            store = { prefs.edit().putString("unattendedThrottle", it).apply() },
            initialJson = prefs.getString("unattendedThrottle", null)),
        log = ::log)
    private val signaling: CloudSignaling = CloudSignaling(
        http = wsHttp,
        endpoints = endpoints,
        key = keyProxy,
        appVersion = "0.2.0",
        unattended = unattendedHost,
        clock = { SystemClock.elapsedRealtime() },
        sessionLog = ::log,
    )
    private val regBackoff = Backoff()
    /**
     * Default starter; the captureAutoStarter setter below can replace it.
     */
    init { signaling.captureAutoStarter = { callback -> HeadlessCapture.start(app, callback) } }
    private var registerTask: ScheduledFuture<*>? = null

    /** The live session (host or viewer flavor), null when idle. */
    val session: StateFlow<CloudSession?> = signaling.session

    var unattendedPrecheck: (() -> String?)?
        get() = signaling.unattendedPrecheck
        set(value) { signaling.unattendedPrecheck = value }

    var captureAutoStarter: (((Boolean) -> Unit) -> Unit)?
        get() = signaling.captureAutoStarter
        set(value) { signaling.captureAutoStarter = value }

    private val signalingListener = object : CloudSignaling.Listener {
        override fun onIncomingSession(session: CloudSession) {
            _incoming.value = session
            session.addEvents(object : CloudSession.Events {
                override fun onStateChanged(session: CloudSession, state: CloudSession.State) {
                    // Cleared only while it is still this session, so events from an older session
                    // never clear a newer incoming one.
                    if (state != CloudSession.State.AWAITING_DECISION &&
                        state != CloudSession.State.VERIFYING && _incoming.value == session) {
                        _incoming.value = null
                    }
                }
                override fun onReadyForWebRtc(session: CloudSession, iceServers: List<IceServerSpec>) {
                    // Remember the peer, then hand the session to the host.
                    deviceBook.upsert(session.peerId, session.peerName)
                    // Read the volatile field once, so a concurrent reset cannot null it between
                    // the check and the call.
                    val h = hostHandler
                    if (h == null) {
                        CloudLog.w("CloudClient", "session ${session.id} accepted but no hostHandler is installed")
                        return
                    }
                    h.onHostSessionReady(session, iceServers)
                }
                override fun onEnded(session: CloudSession, reason: String, detail: String?) {
                    if (_incoming.value == session) _incoming.value = null
                }
            })
        }
        override fun onPresence(online: Map<String, Boolean>) {
            presenceListener?.invoke(online)
            // Answers merge into the map: a later answer overwrites an id's value and ids are
            // never dropped. The listener above gets only the new batch, not the merged map.
            _presence.value = _presence.value + online
        }
        override fun onUnknownDevice() {
            // The server no longer knows this id: forget it and register again.
            log("device ID ${_myId.value} unknown to the server: registering again")
            // Only the origin-scoped keys are dropped. deviceName and deviceNameChosen stay, so
            // the new registration reuses the chosen name.
            prefs.edit().remove(idKey("id")).remove(idKey("status"))
                .remove(idKey("label")).apply()
            _myId.value = null
            // Goes through bg like every registration, so attempts never overlap.
            bg.execute { ensureRegistered(force = true) }
        }
    }

    /**
     * Declared before the init block that installs signalingListener, so onPresence can never run
     * against an uninitialized flow.
     */
    private val _presence = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val presence: StateFlow<Map<String, Boolean>> = _presence

    init {
        _myId.value = prefs.getString(idKey("id"), null)
        signaling.listener = signalingListener
        scope.launch { signaling.state.collect { onSignalingState(it) } }
        // Load the unattended state and the device key off the main thread, then register.
        bg.execute {
            val enabled = unattendedStore.load() != null
            _hasUnattendedPassword.value = enabled
            // Enabled needs both a stored record and the pref. hasUnattendedPassword reflects the
            // record alone.
            _unattendedEnabled.value = enabled &&
                prefs.getBoolean(KEY_UNATTENDED_FLAG, false)
            key = try {
                AndroidKeystoreKeyProvider(app)
            } catch (e: Exception) {
                CloudLog.w("CloudClient", "no device key", e); null
            }
            // Registered only after the key load, so network events never reach ensureRegistered
            // before key is settled.
            registerNetworkCallback()
            ensureRegistered()
        }
    }

    // --- Registration ---

    fun register(name: String) { deviceName = name; bg.execute { ensureRegistered(force = true) } }

    /** Register with the server if needed; else start signaling. Runs on [bg]. */
    private fun ensureRegistered(force: Boolean = false) {
        val k = key ?: run {
            _state.value = CloudState.Offline(null, "no_device_key", null); return
        }
        // A stored valid id skips registration even when force is true. An id that fails
        // DeviceIds.isValid falls through and the device registers again.
        prefs.getString(idKey("id"), null)?.let { if (DeviceIds.isValid(it)) { startSignaling(k, it); return } }
        // force bypasses the name gate; retries and explicit requests always pass force = true.
        if (!force && !prefs.getBoolean("deviceNameChosen", false)) {
            // Registration waits until a name was chosen or the user asks for it.
            _state.value = CloudState.NeedsName
            return
        }
        _state.value = CloudState.Registering
        // ANDROID_ID may be null or unreadable; it is then sent as null.
        val androidId = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val meta = CloudApi.DeviceInfo(
            name = deviceName,
            model = Build.MODEL ?: "",
            androidVersion = Build.VERSION.RELEASE ?: "",
            appVersion = "0.2.0",
            fingerprint = androidId,
            authToken = AuthManager.currentToken(),
        )
        // Anything else register throws, such as a server address without a scheme, is a failure too.
        when (val r = runCatching { api.register(k.publicKeyBase64(), meta) }
            .getOrElse { CloudApi.Result.Failed(it.message ?: it.javaClass.simpleName) }) {
            is CloudApi.Result.Registered -> {
                // A success resets the backoff used for generic failures.
                regBackoff.reset()
                prefs.edit().putString(idKey("id"), r.deviceId)
                    .putString(idKey("status"), r.status.wire).apply()
                _myId.value = r.deviceId
                log("registered as ${r.deviceId} (${r.status.wire}${if (r.created) ", new" else ""}), key in ${k.storage}")
                startSignaling(k, r.deviceId)
            }
            is CloudApi.Result.RateLimited -> retryRegistration(
                "rate_limited", Backoff.retryAfterMs(r.retryAfterSeconds))
            // Every failure backs off; a rejection waits ten minutes.
            is CloudApi.Result.Rejected -> retryRegistration(
                "rejected: ${r.code}", 10 * 60_000L)
            is CloudApi.Result.Failed -> retryRegistration(
                r.message, regBackoff.nextDelayMs())
        }
    }

    private fun retryRegistration(reason: String, delayMs: Long) {
        // Integer division: a delay of 1500 ms is logged as "1 s".
        CloudLog.w("CloudClient", "registration failed: $reason, retry in ${delayMs / 1000} s")
        _state.value = CloudState.Offline(null, reason, delayMs)
        // Only one retry is pending at a time. cancel(false) does not interrupt an attempt already
        // running on bg.
        registerTask?.cancel(false)
        registerTask = bg.schedule({ ensureRegistered(force = true) }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun startSignaling(k: DeviceKeyProvider, id: String) {
        _myId.value = id
        signaling.start(id)
    }

    /** Watches the default network to reconnect or re-register when it returns or changes. */
    private fun registerNetworkCallback() {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        val netCallback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = null
            override fun onAvailable(network: Network) {
                // Counts as a change only when a network was already tracked and differs. After
                // onLost clears current, the next network gets reconnectNow instead of
                // checkConnection.
                val changed = current != null && current != network
                current = network
                // With unattended access on and no Shizuku, reconnect ADB on the new network.
                if (_unattendedEnabled.value && !ShizukuShell.available) {
                    bg.execute { AdbManager.init(app); runCatching { AdbManager.autoConnect() } }
                }
                if (_myId.value == null) {
                    // Not yet registered: try again now that a network exists.
                    if (_state.value is CloudState.Offline) {
                        // Retries only after a failure (Offline), and forces only if a name was
                        // chosen; otherwise this ends in NeedsName again.
                        bg.execute { ensureRegistered(force = prefs.getBoolean("deviceNameChosen", false)) }
                    }
                    return
                }
                if (changed) signaling.checkConnection() else signaling.reconnectNow()
            }

            // A loss of some other network leaves the tracked one in place.
            override fun onLost(network: Network) { if (network == current) current = null }
        }
        // registerDefaultNetworkCallback can throw; without it reconnects come only from signaling
        // itself and onForeground.
        runCatching { cm.registerDefaultNetworkCallback(netCallback) }.onFailure {
            CloudLog.w("CloudClient", "network callback unavailable", it)
        }
    }

    private fun onSignalingState(s: CloudSignaling.State) {
        val id = _myId.value
        _state.value = when (s) {
            // Returns from the function, so Stopped leaves the published state as it was.
            CloudSignaling.State.Stopped -> return
            is CloudSignaling.State.Connecting -> id?.let { CloudState.Connecting(it) } ?: CloudState.Registering
            // Persist the server's verdict on this device.
            is CloudSignaling.State.NotApproved -> {
                // The server's verdict is persisted even when the status is neither "disabled" nor
                // "pending".
                prefs.edit().putString(idKey("status"), s.status).apply()
                when (s.status) {
                    "disabled" -> CloudState.Disabled(id ?: "")
                    "pending" -> CloudState.PendingApproval(id ?: "")
                    else -> CloudState.Offline(id, s.status, s.retryInMs)
                }
            }
            is CloudSignaling.State.Online -> {
                // The label saved here is the fallback for serverName while signaling has no name.
                prefs.edit().putString(idKey("status"), DeviceStatus.APPROVED.wire)
                    .putString(idKey("label"), s.name).apply()
                CloudState.Online(s.deviceId, s.name)
            }
            is CloudSignaling.State.Waiting -> CloudState.Offline(id, s.reason, s.retryInMs)
            CloudSignaling.State.Replaced -> CloudState.Offline(id, "replaced", null)
            // Re-registration itself is started by onUnknownDevice in the listener.
            CloudSignaling.State.UnknownDevice -> CloudState.Registering
        }
    }

    // --- Viewer: requesting sessions to approved PCs ---

    /**
     * Start a session to a partner device. Returns a pending [CloudSession].
     */
    fun requestSession(
        partnerId: String,
        mode: SessionMode = SessionMode.ATTENDED,
        password: String? = null,
        viewerName: String? = null,
    ): CloudSession = signaling.requestSession(partnerId, mode, password, viewerName)

    /** Asks the server for the online state of [ids]; answers arrive via [presence]. */
    fun queryPresence(ids: List<String>) { signaling.queryPresence(ids) }

    /** Runs [callback] with a freshly fetched ICE server list. */
    fun withFreshIce(callback: (List<IceServerSpec>) -> Unit) { signaling.withFreshIce(callback) }

    // --- Host: accepting sessions + unattended ---

    /** Receives incoming sessions once they are ready for WebRTC. */
    @Volatile var hostHandler: HostHandler? = null

    /**
     * Saves a new unattended password on [bg]. [done] gets null on success, or a
     * message for the user.
     */
    fun setUnattendedPassword(password: String, done: (String?) -> Unit) {
        // Length counts UTF-16 chars. This error reaches done on the caller's thread; every other
        // result arrives on bg.
        if (password.length < Unattended.MIN_PASSWORD_LENGTH) {
            done("Use at least 10 characters (a passphrase is best)")
            return
        }
        bg.execute {
            var err: String? = null
            runCatching {
                val iterations = Unattended.calibrateIterations()
                unattendedHost.store.save(UnattendedSecret.create(password, iterations))
                log("unattended password set ($iterations iterations)")
            }.onFailure { err = "Couldn't save: ${it.message}" }
            // Flags follow the stored record after the attempt, so a failed save leaves a previous
            // record's state in place, the switch included.
            val saved = unattendedStore.load() != null
            val enabled = saved && (err == null || _unattendedEnabled.value)
            _unattendedEnabled.value = enabled
            _hasUnattendedPassword.value = saved
            prefs.edit().putBoolean(KEY_UNATTENDED_FLAG, enabled).apply()
            // Reachability is switched on only after a successful save.
            if (err == null && saved) reachability?.invoke(app, true)
            done(err)
        }
    }

    fun setUnattendedEnabled(enabled: Boolean) {
        bg.execute {
            // Enabling without a stored record is silently ignored: no pref write and no
            // reachability call.
            if (enabled && unattendedStore.load() == null) return@execute
            _unattendedEnabled.value = enabled
            prefs.edit().putBoolean(KEY_UNATTENDED_FLAG, enabled).apply()
            reachability?.invoke(app, enabled)
            log(if (enabled) "unattended access turned on (existing password)" else "unattended access turned off")
        }
    }

    fun clearUnattendedPassword() {
        bg.execute {
            unattendedHost.store.clear()
            _unattendedEnabled.value = false
            _hasUnattendedPassword.value = false
            prefs.edit().putBoolean(KEY_UNATTENDED_FLAG, false).apply()
            reachability?.invoke(app, false)
            log("unattended password removed")
        }
    }

    // --- Lifecycle ---

    fun onForeground() {
        signaling.checkConnection()
        // Registration is retried only when no id exists and the last attempt failed.
        if (_state.value is CloudState.Offline && _myId.value == null) {
            bg.execute { ensureRegistered(force = prefs.getBoolean("deviceNameChosen", false)) }
        }
    }

    fun retry() {
        // With an id, signaling reconnects with its backoff reset; without one, registration is
        // forced.
        if (_myId.value != null) signaling.reconnectNow(force = true)
        else bg.execute { ensureRegistered(force = true) }
    }

    // --- Device identity / server ---

    var deviceName: String
        get() = prefs.getString("deviceName", null) ?: defaultDeviceName()
        set(v) {
            // Trimmed and cut to 64 chars. Any call marks the name as chosen, which lifts the
            // NeedsName gate.
            prefs.edit().putString("deviceName", v.trim().take(64))
                .putBoolean("deviceNameChosen", true).apply()
        }

    /**
     * An empty live name falls back to the label saved on the last Online state.
     */
    val serverName: String? get() = signaling.deviceName.ifEmpty { null }
        ?: prefs.getString(idKey("label"), null)
    val serverOverride: String? get() = prefs.getString("serverOverride", null)
    /** Saved for the next start: the relay origin is read when the client is created. */
    fun setServerOverride(url: String?) {
        prefs.edit().apply {
            if (url.isNullOrBlank()) remove("serverOverride") else putString("serverOverride", url.trim())
        }.apply()
    }

    /** Where the device key lives — surfaced in Settings. */
    val keyStorage: String get() = key?.storage ?: "?"

    companion object {
        /** Lets callers read the flag without creating the client. */
        private const val KEY_UNATTENDED_FLAG = "unattendedEnabled"
        fun unattendedEnabledFlag(context: Context): Boolean =
            BootStorage.prefs(context, "cloud").getBoolean(KEY_UNATTENDED_FLAG, false)

        fun defaultDeviceName(): String {
            val maker = (Build.MANUFACTURER ?: "").replaceFirstChar { it.titlecase(Locale.getDefault()) }
            val model = Build.MODEL ?: "Android"
            // maker "acme", model "X1" gives "Acme X1", while model "ACME X1" stays as is. An
            // empty maker always yields the model alone.
            return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        }

        @Volatile private var INSTANCE: CloudClient? = null
        fun get(context: Context): CloudClient = INSTANCE ?: synchronized(this) {
            INSTANCE ?: CloudClient(context).also { INSTANCE = it }
        }
    }
}
