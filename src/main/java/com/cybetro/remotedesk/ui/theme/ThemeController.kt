package com.cybetro.remotedesk.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns the active theme, persisted via SharedPreferences. First launch seeds from
 * [Configuration.UI_MODE_NIGHT_MASK] so DARK/LIGHT mirror the system; thereafter the user's choice
 * wins and is remembered. `mutableStateOf` so any Compose reader recomposes the instant the mode changes.
 */
object ThemeController {
    /**
     * Renaming either string orphans every previously saved choice.
     */
    private const val PREFS = "rd_theme"
    private const val KEY_MODE = "mode"

    /**
     * This stays DARK until init runs, so readers before init never see the system mode.
     */
    var mode: ThemeMode by mutableStateOf(ThemeMode.DARK)
        private set

    private var prefs: SharedPreferences? = null

    /**
     * Loads the saved mode, falling back to the system setting. Safe to call repeatedly —
     * guarded so it no-ops on subsequent calls.
     */
    fun init(context: Context) {
        // A non-null prefs doubles as the done-flag, so later calls never reload mode.
        if (prefs != null) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }
        val saved = p.getString(KEY_MODE, null)
        mode = if (saved != null) {
            // A stored name that no longer matches makes valueOf throw, and that falls back to the
            // system mode.
            runCatching { ThemeMode.valueOf(saved) }.getOrNull() ?: systemDefault(context)
        } else {
            systemDefault(context)
        }
    }

    private fun systemDefault(context: Context): ThemeMode {
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // Both NO and UNDEFINED night bits yield LIGHT.
        return if (night) ThemeMode.DARK else ThemeMode.LIGHT
    }

    /** Pick an explicit mode. Persists. */
    fun choose(m: ThemeMode) {
        mode = m
        // Before init, prefs is null and the choice is not persisted. apply() writes
        // asynchronously.
        runCatching { prefs?.edit()?.putString(KEY_MODE, m.name)?.apply() }
    }

    /** Flip dark ↔ light. Persists. */
    fun cycle() {
        choose(if (mode == ThemeMode.DARK) ThemeMode.LIGHT else ThemeMode.DARK)
    }

}
