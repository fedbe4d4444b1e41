package com.cybetro.remotedesk.cloud

import android.content.Context
import com.cybetro.remotedesk.host.BootStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The peers this phone had sessions with, most recent first, kept in prefs as JSON. */
class DeviceBook private constructor(context: Context) {
    private val prefs = BootStorage.prefs(context, "devices")
    private val _devices = MutableStateFlow(load())
    /** What the Connect tab lists. */
    val devices: StateFlow<List<SavedDevice>> = _devices

    private fun load(): List<SavedDevice> = runCatching {
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { SavedDevice(it.getString("id"), it.optString("name"), it.optLong("lastUsedMs")) }
    }.getOrDefault(emptyList())

    /** Remembers [id] as used now; an empty [name] keeps the one saved before. */
    @Synchronized
    fun upsert(id: String, name: String) {
        val old = _devices.value.firstOrNull { it.id == id }
        val entry = SavedDevice(id, name.ifEmpty { old?.name ?: "" }, System.currentTimeMillis())
        val list = listOf(entry) + _devices.value.filter { it.id != id }
        prefs.edit().putString(KEY, JSONArray(list.map {
            JSONObject().put("id", it.id).put("name", it.name).put("lastUsedMs", it.lastUsedMs)
        }).toString()).apply()
        _devices.value = list
    }

    companion object {
        private const val KEY = "saved"
        fun of(context: Context): DeviceBook = DeviceBook(context.applicationContext)
    }
}
