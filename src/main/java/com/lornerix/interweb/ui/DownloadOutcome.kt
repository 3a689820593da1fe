/*
 * Fetches one cargo by code over plain HTTP and turns the response into a CargoItem, or null on
 * any exception, non-success status or missing body. The X-Cargo-Type header picks the branch:
 * text is kept in memory, anything else is streamed into the app's private "cargo" folder.
 * freshCargoFile picks the target name. The call blocks, so it must run off the main thread.
 */
package com.lornerix.interweb.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import okhttp3.Request

/** Blocking. Fetches the cargo body (text inline, file streamed to disk). */
internal fun downloadOutcome(
    address: MutableState<String>,
    code: MutableState<String>,
    context: Context,
): CargoItem? = runCatching {
    val host = normaliseAddress(address.value)
    // The code is trimmed and uppercased, so " ab12 " is requested as "AB12".
    val c = code.value.trim().uppercase()
    val url = "http://$host/c/$c/download"
    cargoClient.newCall(Request.Builder().url(url).build()).execute().use { rsp ->
        if (!rsp.isSuccessful) return@use null
        // A missing header becomes "", which the blank check below turns into a null mime.
        val contentType = rsp.header("Content-Type") ?: ""
        val body = rsp.body ?: return@use null
        val cargoType = rsp.header("X-Cargo-Type")

        // Only the exact value "text" selects this branch; a missing or other header is saved as a
        // file.
        if (cargoType == "text") {
            val text = body.string()
            CargoItem(
                id = UUID.randomUUID().toString(),
                type = "text",
                name = text.take(60),
                size = text.toByteArray(Charsets.UTF_8).size.toLong(),
                localFilePath = null,
                text = text,
                mime = null,
                receivedAt = System.currentTimeMillis(),
            )
        } else {
            val disposition = rsp.header("Content-Disposition") ?: ""
            // The filename is taken up to a quote or semicolon, then URL-decoded:
            // filename="a%20b.txt" gives "a b.txt". If no name is found or decoding fails, a
            // timestamp name is used.
            val name = Regex("filename=\"?([^\";]+)\"?").find(disposition)
                ?.groupValues?.getOrNull(1)?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
                ?: "cargo_${System.currentTimeMillis()}"
            val dir = File(context.filesDir, "cargo").apply { mkdirs() }
            val out = freshCargoFile(dir, name)
            // Rejects names that resolve outside the folder, such as "../x", returning null before
            // any bytes are written.
            if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return@use null
            body.byteStream().use { input -> out.outputStream().use { o -> input.copyTo(o, 128 * 1024) } }
            // Size is read from the written file, not from a response header.
            CargoItem(
                id = UUID.randomUUID().toString(),
                type = "file",
                name = name,
                size = out.length(),
                localFilePath = out.absolutePath,
                text = null,
                mime = contentType.takeIf { it.isNotBlank() },
                receivedAt = System.currentTimeMillis(),
            )
        }
    }
}.getOrNull()

/** [name] in [dir], or with a number in front ("1-name", "2-name"…) when that is taken, so no received file is overwritten. */
internal fun freshCargoFile(dir: File, name: String): File {
    var file = File(dir, name)
    var copy = 1
    // If "a.txt" and "1-a.txt" exist, the loop returns "2-a.txt".
    while (file.exists()) file = File(dir, "${copy++}-$name")
    return file
}
