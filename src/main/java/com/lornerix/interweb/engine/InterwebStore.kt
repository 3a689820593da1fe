/*
 * Keeps browser state in one private SharedPreferences file behind a single shared instance:
 * favourites, visit history, open tab URLs and a set of settings. Lists are stored as JSON array
 * strings. Readers parse them leniently and return an empty list if the text fails to parse.
 * Writers rebuild the whole array, cap its length and store it with apply(). Favourites are
 * matched through a canonical URL form, so variants of one address count as the same entry.
 */
package com.lornerix.interweb.engine

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance.
 */
class InterwebStore private constructor(context: Context) {

    data class Favourite(
        val url: String,
        val title: String,
        val addedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Writes use apply(), which saves to disk in the background; later reads on this instance see
     * the new value at once.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun favourites(): List<Favourite> {
        val raw = prefs.getString(KEY_FAVOURITES, "[]") ?: "[]"
        // If the stored text is not a valid array, the result is an empty list instead of an
        // exception, and the next save overwrites that text.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped, as are entries with a blank
                    // url.
                    val item = array.optJSONObject(index) ?: continue
                    val url = item.optString("url")
                    if (url.isBlank()) continue
                    // A missing addedAt reads as 0 through optLong, and a blank title falls back
                    // to the url.
                    add(
                        Favourite(
                            url = url,
                            title = item.optString("title").ifBlank { url },
                            addedAt = item.optLong("addedAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun isFavourite(url: String): Boolean =
        favourites().any { it.url.sameUrl(url) }

    fun toggleFavourite(url: String, title: String): Boolean {
        if (url.isBlank()) return false
        val current = favourites()
        val existing = current.firstOrNull { it.url.sameUrl(url) }
        return if (existing != null) {
            // The minus operator drops only the first element equal to the match, so other
            // canonical duplicates stay.
            saveFavourites(current - existing)
            false
        } else {
            // New favourites are put at the front, so the list runs newest first.
            saveFavourites(listOf(Favourite(url, title.ifBlank { url })) + current)
            true
        }
    }

    fun removeFavourite(url: String) {
        // Unlike toggleFavourite, this drops every entry that matches canonically.
        val filtered = favourites().filterNot { it.url.sameUrl(url) }
        saveFavourites(filtered)
    }

    fun clearFavourites() {
        prefs.edit().remove(KEY_FAVOURITES).apply()
    }

    private fun saveFavourites(items: List<Favourite>) {
        // take keeps the front of the list. Since additions are put at the front, the oldest
        // entries past 300 are the ones lost.
        val array = JSONArray(
            items
                .take(MAX_FAVOURITES)
                .map {
                    JSONObject()
                        .put("url", it.url)
                        .put("title", it.title)
                        .put("addedAt", it.addedAt)
                },
        )
        prefs.edit().putString(KEY_FAVOURITES, array.toString()).apply()
    }

    data class HistoryItem(
        val url: String,
        val title: String,
        val visitedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Parses the same way as favourites(), reading visitedAt instead of addedAt.
     */
    fun history(): List<HistoryItem> {
        val raw = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val url = item.optString("url")
                    if (url.isBlank()) continue
                    add(
                        HistoryItem(
                            url = url,
                            title = item.optString("title").ifBlank { url },
                            visitedAt = item.optLong("visitedAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Repeat visits are not merged, so each call adds a new entry at the front. Once there are 500
     * entries, the oldest falls off the end.
     */
    fun addHistory(url: String, title: String) {
        // The about:blank check is an exact, case-sensitive match.
        if (url.isBlank() || url == "about:blank") return
        val current = listOf(HistoryItem(url, title.ifBlank { url })) + history()
        val array = JSONArray(
            current
                .take(MAX_HISTORY)
                .map {
                    JSONObject()
                        .put("url", it.url)
                        .put("title", it.title)
                        .put("visitedAt", it.visitedAt)
                },
        )
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    fun clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    /**
     * Blank entries are dropped here, and a parse failure gives an empty list.
     */
    fun savedTabs(): List<String> {
        val raw = prefs.getString(KEY_TABS, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val url = array.optString(index)
                    if (url.isNotBlank()) add(url)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveTabs(urls: List<String>) {
        // Only the first 40 URLs are stored. Blanks are not filtered on write; they are dropped
        // when read back.
        val array = JSONArray(urls.take(MAX_TABS))
        prefs.edit().putString(KEY_TABS, array.toString()).apply()
    }

    // ── Settings ──────────────────────────────────────────────────────────────

    var searchEngine: InterwebSearchEngine
        get() = InterwebSearchEngine.fromId(prefs.getString(KEY_ENGINE, null))
        set(value) { prefs.edit().putString(KEY_ENGINE, value.name).apply() }

    /**
     * Setting a blank homepage stores START_URL instead.
     */
    var homepage: String
        get() = prefs.getString(KEY_HOMEPAGE, LornerixBrowser.START_URL) ?: LornerixBrowser.START_URL
        set(value) { prefs.edit().putString(KEY_HOMEPAGE, value.ifBlank { LornerixBrowser.START_URL }).apply() }

    var desktopMode: Boolean
        get() = prefs.getBoolean(KEY_DESKTOP, false)
        set(value) { prefs.edit().putBoolean(KEY_DESKTOP, value).apply() }

    var blockThirdPartyCookies: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_3P, false)
        set(value) { prefs.edit().putBoolean(KEY_BLOCK_3P, value).apply() }

    var termsAccepted: Boolean
        get() = prefs.getBoolean(KEY_TERMS, false)
        set(value) { prefs.edit().putBoolean(KEY_TERMS, value).apply() }

    var themeMode: String
        get() = prefs.getString(KEY_THEME, "SYSTEM") ?: "SYSTEM"
        set(value) { prefs.edit().putString(KEY_THEME, value).apply() }

    // ── Shield ────────────────────────────────────────────────────────────────

    // Level 1 .. 5, default 2.
    var shieldLevel: Int
        get() = prefs.getInt(KEY_SHIELD, 2).coerceIn(1, 5)
        set(value) { prefs.edit().putInt(KEY_SHIELD, value.coerceIn(1, 5)).apply() }

    /**
     * The set from getStringSet must not be changed in place, so the two methods below build new
     * sets with plus and minus.
     */
    fun shieldPausedHosts(): Set<String> =
        prefs.getStringSet(KEY_SHIELD_PAUSED, emptySet()) ?: emptySet()

    fun addShieldPause(host: String) {
        if (host.isBlank()) return
        // This reads, changes and writes the set in separate steps. Two threads calling it at the
        // same time can lose one update.
        prefs.edit().putStringSet(KEY_SHIELD_PAUSED, shieldPausedHosts() + host).apply()
    }

    fun removeShieldPause(host: String) {
        // Removing a host that is not in the set rewrites the same set.
        prefs.edit().putStringSet(KEY_SHIELD_PAUSED, shieldPausedHosts() - host).apply()
    }

    // ── Agent and speech ──────────────────────────────────────────────────────

    var agentMode: String
        get() = prefs.getString(KEY_AGENT_MODE, "OFF") ?: "OFF"
        set(value) { prefs.edit().putString(KEY_AGENT_MODE, value).apply() }

    var ttsVoiceName: String
        get() = prefs.getString(KEY_TTS_VOICE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_TTS_VOICE, value).apply() }

    /**
     * Pitch and rate are stored as given, with no range check, unlike shieldLevel.
     */
    var ttsPitch: Float
        get() = prefs.getFloat(KEY_TTS_PITCH, 1.0f)
        set(value) { prefs.edit().putFloat(KEY_TTS_PITCH, value).apply() }

    var ttsRate: Float
        get() = prefs.getFloat(KEY_TTS_RATE, 1.0f)
        set(value) { prefs.edit().putFloat(KEY_TTS_RATE, value).apply() }

    companion object {
        private const val PREFS = "interweb_store"
        private const val KEY_FAVOURITES = "favourites"
        private const val KEY_HISTORY = "history"
        private const val KEY_TABS = "open_tabs"
        private const val KEY_ENGINE = "search_engine"
        private const val KEY_HOMEPAGE = "homepage"
        private const val KEY_DESKTOP = "desktop_mode"
        private const val KEY_BLOCK_3P = "block_third_party_cookies"
        private const val KEY_TERMS = "terms_accepted_v1"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_SHIELD = "shield_level"
        private const val KEY_SHIELD_PAUSED = "shield_paused_hosts"
        private const val KEY_AGENT_MODE = "agent_mode"
        private const val KEY_TTS_VOICE = "tts_voice_name"
        private const val KEY_TTS_PITCH = "tts_pitch"
        private const val KEY_TTS_RATE = "tts_rate"
        /**
         * These limits cap the stored favourites, history and tabs in saveFavourites, addHistory
         * and saveTabs.
         */
        private const val MAX_FAVOURITES = 300
        private const val MAX_HISTORY = 500
        private const val MAX_TABS = 40

        /**
         * Volatile makes an instance published by one thread visible to the first check in
         * getInstance on other threads.
         */
        @Volatile
        private var instance: InterwebStore? = null

        fun getInstance(context: Context): InterwebStore =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a store.
                instance ?: InterwebStore(context).also { instance = it }
            }

        private fun String.sameUrl(other: String): Boolean = canonical(this) == canonical(other)

        // Ignores surrounding whitespace, the fragment, trailing slashes and case.
        private fun canonical(url: String): String =
            url.trim().substringBefore("#").trimEnd('/').lowercase()
    }
}
