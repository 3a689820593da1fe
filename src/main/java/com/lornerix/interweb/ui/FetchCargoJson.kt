/*
 * Fetches the JSON description of a cargo for the given address and code, blocking the caller. It
 * returns null on a failed request, non-success status, missing body or unparsable JSON.
 */
package com.lornerix.interweb.ui

import androidx.compose.runtime.MutableState
import okhttp3.Request
import org.json.JSONObject

/** Blocking. Returns the parsed /c/<code> JSON. */
internal fun fetchCargoJson(
    address: MutableState<String>,
    code: MutableState<String>,
): JSONObject? = runCatching {
    val host = normaliseAddress(address.value)
    val c = code.value.trim().uppercase()
    val url = "http://$host/c/$c"
    cargoClient.newCall(Request.Builder().url(url).build()).execute().use { rsp ->
        if (!rsp.isSuccessful) return@use null
        val body = rsp.body ?: return@use null
        // Invalid JSON throws here, and runCatching turns that into null.
        JSONObject(body.string())
    }
}.getOrNull()
