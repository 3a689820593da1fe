/*
 * Keeps login credentials as one JSON array string under a single key in encrypted shared
 * preferences, reached through one lazily created shared instance. Each read parses the whole
 * array, and each change reads, rebuilds and rewrites the whole list. all() and the three mutating
 * methods are synchronized on the instance, so one read-modify-write cannot interleave with
 * another. Entries with a blank host or username are refused on add and dropped on read.
 */
package com.lornerix.interweb.engine

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local credential vault backed by EncryptedSharedPreferences (AES-256 master key).
 * Persistence is a single encrypted JSON blob.
 */
class InterwebVault private constructor(context: Context) {

    data class Credential(
        val host: String,
        val username: String,
        val password: String,
        val allowAi: Boolean,
        val createdAt: Long = System.currentTimeMillis(),
    )

    private val prefs: SharedPreferences

    init {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "interweb_vault",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    @Synchronized
    fun all(): List<Credential> {
        // A missing key falls back to an empty array. A malformed blob makes runCatching return an
        // empty list instead of throwing.
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val host = o.optString("host")
                val username = o.optString("username")
                if (host.isBlank() || username.isBlank()) return@mapNotNull null
                // An entry stored without createdAt reads back as 0.
                Credential(
                    host = host,
                    username = username,
                    password = o.optString("password"),
                    allowAi = o.optBoolean("allowAi", false),
                    createdAt = o.optLong("createdAt"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun forHost(host: String): List<Credential> = all().filter { it.host == host }

    /** Host, username and policy only — never the password. */
    fun summaries(host: String? = null): List<Summary> =
        all().filter { host == null || it.host == host }
            .map { Summary(it.host, it.username, it.allowAi) }

    data class Summary(val host: String, val username: String, val allowAi: Boolean)

    @Synchronized
    fun add(host: String, username: String, password: String, allowAi: Boolean) {
        if (host.isBlank() || username.isBlank()) return
        /**
         * Host plus username acts as the unique key. Re-adding an existing pair replaces it with a
         * fresh createdAt and moves it to the end of the list.
         */
        val rest = all().filterNot { it.host == host && it.username == username }
        save(rest + Credential(host, username, password, allowAi))
    }

    @Synchronized
    fun setAllowAi(host: String, username: String, allowAi: Boolean) {
        // If no entry matches, the unchanged list is still written back.
        save(all().map {
            if (it.host == host && it.username == username) it.copy(allowAi = allowAi) else it
        })
    }

    @Synchronized
    fun remove(host: String, username: String) {
        save(all().filterNot { it.host == host && it.username == username })
    }

    private fun save(items: List<Credential>) {
        val arr = JSONArray(items.map {
            JSONObject()
                .put("host", it.host)
                .put("username", it.username)
                .put("password", it.password)
                .put("allowAi", it.allowAi)
                .put("createdAt", it.createdAt)
        })
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next all() already sees this list.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "credentials"
        @Volatile private var instance: InterwebVault? = null
        fun getInstance(context: Context): InterwebVault =
            instance ?: synchronized(this) {
                // Double-checked locking ensures only one instance is built. The application
                // context is kept so the singleton does not retain the caller's context.
                instance ?: InterwebVault(context.applicationContext).also { instance = it }
            }
    }
}
