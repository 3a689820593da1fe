/*
 * Stores received cargo items as a single JSON array string under the "items" key in a private
 * SharedPreferences file. Each change is a read-modify-write: list() parses the whole array, add
 * or remove builds a new list, and save() writes it all back. Null optional fields are saved as
 * empty strings, and list() turns blank values back into null.
 */
package com.lornerix.interweb.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class CargoStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to a shorter-lived context
     * passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("interweb_cargo", Context.MODE_PRIVATE)

    fun list(): List<CargoItem> {
        // A missing key falls back to "[]", so a new store lists nothing.
        val raw = prefs.getString("items", "[]") ?: "[]"
        // Any parse failure yields an empty list
        val out = runCatching {
            val root = JSONArray(raw)
            buildList {
                for (i in 0 until root.length()) {
                    // Entries that are not JSON objects are skipped without failing the whole
                    // list.
                    val o = root.optJSONObject(i) ?: continue
                    add(
                        CargoItem(
                            id = o.optString("id"),
                            type = o.optString("type"),
                            name = o.optString("name"),
                            size = o.optLong("size"),
                            localFilePath = o.optString("localFilePath").takeIf { it.isNotBlank() },
                            text = o.optString("text").takeIf { it.isNotBlank() },
                            mime = o.optString("mime").takeIf { it.isNotBlank() },
                            receivedAt = o.optLong("receivedAt")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
        // Newest first: items received at 200 and 100 come back in the order 200, 100.
        return out.sortedByDescending { it.receivedAt }
    }

    fun add(item: CargoItem) {
        // Because list() is already sorted, the saved array holds the older items newest-first,
        // with the new item last.
        save(list() + item)
    }

    fun remove(item: CargoItem) {
        // Any backing file is deleted first, and a failed delete is ignored.
        item.localFilePath?.let { path -> runCatching { File(path).delete() } }
        // Every entry with the same id is dropped, so duplicates are removed together.
        save(list().filter { it.id != item.id })
    }

    private fun save(items: List<CargoItem>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("name", item.name)
                    .put("size", item.size)
                    .put("localFilePath", item.localFilePath ?: "")
                    .put("text", item.text ?: "")
                    .put("mime", item.mime ?: "")
                    .put("receivedAt", item.receivedAt)
            )
        }
        // apply() commits to disk asynchronously, but the in-memory prefs update at once, so the
        // next list() sees the change.
        prefs.edit().putString("items", arr.toString()).apply()
    }
}
