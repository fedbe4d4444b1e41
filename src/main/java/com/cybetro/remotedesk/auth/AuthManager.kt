/*
 * Keeps one process-wide login session. Credentials are posted as JSON, and the returned token,
 * role and username are saved in private shared preferences and mirrored into a StateFlow that
 * callers can observe. init must run before login, register or logout, because prefs()
 * dereferences the stored application context. A successful login or register goes through call
 * and then finishLogin, which for the user role starts a background refreshMe to load owned
 * devices. refreshMe and logout compare or clear the volatile token, so a late response from an
 * older session is dropped.
 */
package com.cybetro.remotedesk.auth

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client-side auth against the server: register + login getting a Bearer
 * token, `me` for the role + owned devices, logout.
 *
 * Server responses (all JSON):
 *   register / login : {token, username, role}
 *   me               : {role, username}                              (admin)
 *                      | {role, username, devices:[{id,name,status}]} (user)
 *                      | 401 (stale token → log out)
 */
object AuthManager {

    private const val TAG = "Rd.Auth"
    /**
     * The key constants double as the JSON field names read from server responses, so renaming one
     * changes both the stored preference and the parsed field.
     */
    private const val PREFS = "rd_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_ROLE = "role"
    private const val KEY_USERNAME = "username"

    /**
     * A User state carries an empty device list until refreshMe replaces it with the server's
     * list.
     */
    sealed interface State {
        data object LoggedOut : State
        data class User(val username: String, val devices: List<OwnedDevice>) : State
        data class Admin(val username: String) : State
    }

    data class OwnedDevice(val id: String, val name: String, val status: String)

    sealed interface AuthResult {
        data object Ok : AuthResult
        data class Error(val message: String) : AuthResult
    }

    private val _state = MutableStateFlow<State>(State.LoggedOut)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Written by callers and background threads without locking; refreshMe compares this field
     * against its captured copy to detect that the session changed during the request.
     */
    @Volatile
    private var token: String? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * The system property is read on every access, and a trailing slash is trimmed so that "host/"
     * plus "/api/v1/..." does not produce a double slash.
     */
    private val base: String
        get() = (System.getProperty("rd.auth.base") ?: "https://server.example").trimEnd('/')

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Restores the persisted token so a warm app can go straight to the
     * authed screen, then validates it via `me` (a stale token 401s →
     * logged out). Only the first call has an effect.
     */
    fun init(context: Context) {
        // This is the only place appContext is set, so prefs(), and with it finishLogin and
        // logout, throws if init has not run first.
        if (appContext != null) return
        appContext = context.applicationContext
        val prefs = prefs()
        token = prefs.getString(KEY_TOKEN, null)
        val cachedRole = prefs.getString(KEY_ROLE, null)
        val cachedUser = prefs.getString(KEY_USERNAME, null)
        // All three cached values must exist; a stored token without a role or username is still
        // loaded into token, but the state stays LoggedOut and no validation runs.
        if (token != null && cachedRole != null && cachedUser != null) {
            // Any cached role other than "admin", including an unknown one, is restored as User.
            _state.value = if (cachedRole == "admin") State.Admin(cachedUser)
            else State.User(cachedUser, emptyList())
            // Validate in the background; 401 → logout.
            Thread({ runCatching { refreshMe() } }, "auth-restore").start()
        }
    }

    private fun prefs() =
        appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun currentToken(): String? = token

    suspend fun login(username: String, password: String): AuthResult =
        call("/api/v1/auth/login", username, password) { finishLogin(it) }

    suspend fun register(username: String, password: String): AuthResult =
        // The register response carries a token too; handle it like a login.
        call("/api/v1/auth/register", username, password) { finishLogin(it) }

    private fun finishLogin(j: JSONObject) {
        val t = j.optString(KEY_TOKEN)
        val role = j.optString(KEY_ROLE)
        val username = j.optString(KEY_USERNAME)
        token = t
        prefs().edit()
            .putString(KEY_TOKEN, t)
            .putString(KEY_ROLE, role)
            .putString(KEY_USERNAME, username)
            .apply()
        // A role other than "admin" becomes User, but only "user" starts the device refresh, so
        // any other role keeps an empty device list.
        _state.value = if (role == "admin") State.Admin(username)
        else State.User(username, emptyList())
        if (role == "user") Thread({ runCatching { refreshMe() } }, "auth-me").start()
    }

    private suspend fun call(
        path: String,
        username: String,
        password: String,
        onOk: (JSONObject) -> Unit,
    ): AuthResult = withContext(Dispatchers.IO) {
        // For example, username "a" and password "b" post the body
        // {"username":"a","password":"b"}.
        val req = Request.Builder()
            .url("$base$path")
            .post(JSONObject().put("username", username).put("password", password).toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A body that is not JSON gives null instead of throwing, so even a 200 with an
                // HTML page is reported as an error.
                val json = runCatching { JSONObject(body) }.getOrNull()
                if (resp.isSuccessful && json != null) {
                    onOk(json)
                    AuthResult.Ok
                } else {
                    // The server's "message" field is used when it is not blank; a 409 with no
                    // body yields "Something went wrong (HTTP 409).".
                    val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Something went wrong (HTTP ${resp.code})."
                    AuthResult.Error(msg)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "auth call failed: $path", e)
            AuthResult.Error("Couldn't reach the server. Check your connection and try again.")
        }
    }

    /** Re-fetch role + owned devices. A 401 means the stored token is stale → log out. */
    fun refreshMe() {
        // The call blocks on the network, so init and finishLogin run it on their own threads.
        val t = token ?: return
        val req = Request.Builder()
            .url("$base/api/v1/auth/me")
            .header("Authorization", "Bearer $t")
            .build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (token != t) return@use // logged out (or in as someone else) meanwhile
                if (resp.code == 401) { logout(); return@use }
                val json = JSONObject(resp.body?.string().orEmpty())
                val role = json.optString(KEY_ROLE)
                // Roles other than admin or user leave the current state unchanged.
                if (role == "admin") {
                    _state.value = State.Admin(json.optString(KEY_USERNAME))
                } else if (role == "user") {
                    val devices = buildList {
                        json.optJSONArray("devices")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                val d = arr.getJSONObject(i)
                                add(OwnedDevice(d.optString("id"), d.optString("name"), d.optString("status")))
                            }
                        }
                    }
                    // A missing "devices" array produces an empty list rather than an error.
                    _state.value = State.User(json.optString(KEY_USERNAME), devices)
                }
            }
        }.onFailure { Log.w(TAG, "refreshMe failed", it) }
    }

    fun logout() {
        // The token is cleared before the state changes, so an in-flight refreshMe sees token != t
        // and discards its response.
        val t = token
        token = null
        prefs().edit().clear().apply()
        _state.value = State.LoggedOut
        // Best-effort server-side invalidation.
        if (t != null) {
            Thread({
                runCatching {
                    val req = Request.Builder()
                        .url("$base/api/v1/auth/logout")
                        .post("".toRequestBody(null))
                        .header("Authorization", "Bearer $t")
                        .build()
                    // The response is closed unread, and runCatching swallows failures, so local
                    // logout never depends on the server.
                    http.newCall(req).execute().close()
                }
            }, "auth-logout").start()
        }
    }
}
