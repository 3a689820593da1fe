/*
 * Lets the user fetch an item offered by an Interweb desktop on the local network. The user types
 * an address and a code, looks up the item's details, and then receives it as either a text or a
 * file, which is kept in a CargoStore and listed in an inbox below. A CargoState value moves the
 * sheet from IDLE to LOADING, then PREVIEWED, then DOWNLOADING, and back to IDLE, or to ERROR on
 * failure. The fields and state live in remembered holders shared by the buttons and the inbox.
 * Receive is offered only after a successful find.
 */
package com.lornerix.interweb.ui

import android.content.Intent
import android.text.format.DateUtils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * One client serves both the lookup and the download. A read timeout of 0 disables OkHttp's read
 * timeout, so a long transfer is not cut off mid-stream, while an unreachable address still fails
 * after 8 seconds of connecting.
 */
internal val cargoClient = OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(true)
    .build()

/** Strip a "host:port" string of any scheme and of anything after a "·" separator. */
internal fun normaliseAddress(hostAndPort: String): String =
    hostAndPort.trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .substringBefore("·")   // drop anything after the separator, keep only host:port
        .trim()

/**
 * Shows the receive form, whose content depends on the current state, followed by the inbox. Every
 * network result is applied back on the composition's coroutine scope, after the blocking call
 * finishes on Dispatchers.IO.
 */
@Composable
fun CargoSheet(onDismiss: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // The store is remembered so recomposition does not rebuild it. The inbox is read from it once
    // here and then re-read after every add or remove.
    val store = remember { CargoStore(ctx) }
    val scope = rememberCoroutineScope()

    // Held as state objects so FindCodeAction and DownloadAction can read and write them.
    val inboxHolder = remember { mutableStateOf(store.list()) }
    // The delegate reads and writes the same holder that is passed to the actions, so a change
    // made through either one recomposes the sheet.
    var inbox by inboxHolder
    val addressHolder = remember { mutableStateOf("") }
    var address by addressHolder
    val codeHolder = remember { mutableStateOf("") }
    var code by codeHolder
    val stateHolder = remember { mutableStateOf(CargoState.IDLE) }
    var state by stateHolder
    val previewNameHolder = remember { mutableStateOf("") }
    var previewName by previewNameHolder
    val previewSizeHolder = remember { mutableStateOf(0L) }
    var previewSize by previewSizeHolder
    val previewTypeHolder = remember { mutableStateOf("file") }
    var previewType by previewTypeHolder
    val errorHolder = remember { mutableStateOf("") }
    var error by errorHolder

    // Returns early if either field is blank. Any failure (connection, a non-2xx status, a missing
    // body, or unparsable JSON) becomes null through runCatching and is shown as ERROR.
    fun findCode() {
        if (address.isBlank() || code.isBlank()) return
        state = CargoState.LOADING; error = ""
        scope.launch {
            val meta = withContext(Dispatchers.IO) {
                runCatching {
                    val url = "http://${normaliseAddress(address)}/cargo/find?code=$code"
                    val req = Request.Builder().url(url).build()
                    cargoClient.newCall(req).execute().use { r ->
                        if (!r.isSuccessful) return@use null
                        JSONObject(r.body!!.string())
                    }
                }.getOrNull()
            }
            if (meta != null) {
                previewName = meta.optString("name")
                // Missing keys fall back to 0 for size and to an empty string for name and type.
                // An empty type is not "file", so the size row stays hidden.
                previewSize = meta.optLong("size", 0)
                previewType = meta.optString("type")
                state = CargoState.PREVIEWED
            } else {
                error = "Couldn't find that — check the address and code match what's on Interweb."
                state = CargoState.ERROR
            }
        }
    }

    // Does no blank check of its own. It uses whatever address and code are in the fields when it
    // runs, and it is reached only from the PREVIEWED state.
    fun download() {
        state = CargoState.DOWNLOADING
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    val url = "http://${normaliseAddress(address)}/cargo/get?code=$code"
                    val req = Request.Builder().url(url).build()
                    cargoClient.newCall(req).execute().use { r ->
                        if (!r.isSuccessful) return@use null
                        val body = r.body ?: return@use null
                        val ct = r.header("Content-Type") ?: ""
                        val disp = r.header("Content-Disposition") ?: ""
                        // A JSON response carries a text item inline. A JSON reply whose type is
                        // not "text" yields null and ends in ERROR.
                        if ("application/json" in ct) {
                            val j = JSONObject(body.string())
                            if (j.optString("type") == "text")
                                CargoItem(
                                    id = UUID.randomUUID().toString(),
                                    type = "text",
                                    name = j.optString("name"),
                                    text = j.optString("text"),
                                    localFilePath = null,
                                    size = 0L,
                                    mime = null,
                                    receivedAt = System.currentTimeMillis(),
                                )
                            else null
                        } else {
                            // keep only the last path segment of the offered file name
                            val name = Regex("filename=\"(.+)\"")
                                .find(disp)?.groupValues?.get(1)
                                ?.substringAfterLast('/')?.substringAfterLast('\\')
                                ?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "file"
                            // Files land in the app's private cargo directory. A second file with
                            // the same name gets a numbered name, so no earlier file is overwritten.
                            val dir = File(ctx.filesDir, "cargo").apply { mkdirs() }
                            // The name stored below is dest.name, so the inbox shows any numbered
                            // name that was given, not the name the server offered.
                            val dest = freshCargoFile(dir, name)
                            // The body is streamed straight to disk rather than read into memory,
                            // and both streams are closed by use even if the copy throws.
                            body.byteStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
                            // The size comes from the written file's length, not from a header, so
                            // it matches what is actually on disk.
                            CargoItem(
                                id = UUID.randomUUID().toString(),
                                type = "file",
                                name = dest.name,
                                text = null,
                                localFilePath = dest.absolutePath,
                                size = dest.length(),
                                mime = body.contentType()?.toString(),
                                receivedAt = System.currentTimeMillis(),
                            )
                        }
                    }
                }.getOrNull()
            }
            // On success the fields and preview name are cleared. previewSize and previewType are
            // left as they are, but the next find overwrites them before they are shown again.
            if (outcome != null) {
                store.add(outcome)
                inbox = store.list()
                state = CargoState.IDLE; previewName = ""; address = ""; code = ""
            } else {
                error = "Couldn't reach Interweb on that address — check you're on the same Wi-Fi."
                state = CargoState.ERROR
            }
        }
    }

    SheetScaffold(onDismiss = onDismiss) {
        SheetTitle("Cargo")

        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                "Open Cargo on Interweb desktop, share something, and type what it shows here. " +
                    "Same Wi-Fi only.",
                fontSize = 12.sp,
                color = p.inkMuted,
            )
            Spacer(Modifier.height(12.dp))

            // Any edit drops the state back to IDLE, so an item that was previewed must be found
            // again before it can be received.
            CargoField(
                label = "Address — e.g. 192.168.0.48:8850",
                value = address,
                onChange = { address = it; state = CargoState.IDLE },
            )
            Spacer(Modifier.height(8.dp))
            // The code is upper-cased on every keystroke, so an upper-case value is what gets sent
            // in the query.
            CargoField(
                label = "Code",
                value = code,
                onChange = { code = it.uppercase(); state = CargoState.IDLE },
            )
            Spacer(Modifier.height(12.dp))

            // ── idle / error ─────────────────────────────────────
            when (state) {
                // The error text shows whenever it is non-empty, in IDLE as well as ERROR, so it
                // stays visible while the user corrects the fields.
                CargoState.IDLE, CargoState.ERROR -> {
                    TextButton(
                        onClick = FindCodeAction(scope, addressHolder, codeHolder, stateHolder, errorHolder, previewNameHolder, previewSizeHolder, previewTypeHolder),
                    ) { Text("Find", fontWeight = FontWeight.SemiBold) }

                    error.takeIf { it.isNotEmpty() }?.let {
                        Text(it, fontSize = 12.sp, color = p.danger)
                    }
                }

                // ── loading ──────────────────────────────────────
                CargoState.LOADING -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                    )
                }

                // ── previewed ────────────────────────────────────
                CargoState.PREVIEWED -> {
                    Text(previewName, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Only files show a size. Text items carry no meaningful byte count.
                    if (previewType == "file") {
                        Text(formatCargoBytes(previewSize), fontSize = 11.sp, color = p.inkFaint)
                    }
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = DownloadAction(scope, stateHolder, store, addressHolder, codeHolder, ctx, inboxHolder, previewNameHolder, errorHolder),
                    ) { Text("Receive", fontWeight = FontWeight.SemiBold) }
                }

                // ── downloading ──────────────────────────────────
                CargoState.DOWNLOADING -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Receiving…", fontSize = 12.sp, color = p.inkMuted)
                    }
                }
            }
        }

        // ── inbox ────────────────────────────────────────────────
        Spacer(Modifier.height(16.dp))
        SheetTitle("Inbox")

        // The hint appears only when the store holds nothing. The column below then renders no
        // rows.
        if (inbox.isEmpty()) {
            Text(
                "Nothing yet — receive something above and it'll land here.",
                color = p.inkFaint, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        Column {
            inbox.forEach { item ->
                CargoInboxRow(
                    item = item,
                    onOpen = {
                        if (item.type == "file" && item.localFilePath != null) {
                            // The authority is the app's package name plus ".fileprovider". The
                            // content URI lets another app read a file that sits in private
                            // storage.
                            val uri = FileProvider.getUriForFile(
                                ctx,
                                "${ctx.packageName}.fileprovider",
                                File(item.localFilePath),
                            )
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, item.mime?.takeIf { it.isNotBlank() } ?: "*/*")
                                // The read grant is needed because the receiving app has no other
                                // access to this app's files directory.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            // runCatching swallows the failure when no installed app can handle
                            // the intent, so the tap simply does nothing.
                            runCatching { ctx.startActivity(intent) }
                        }
                    },
                    onDelete = { store.remove(item); inbox = store.list() },
                )
            }
        }
    }
}

/**
 * Shows a small label above a borderless single-line text field. The caller owns the value and
 * updates it through onChange.
 */
@Composable
private fun CargoField(label: String, value: String, onChange: (String) -> Unit) {
    val p = LocalPalette.current
    Column {
        Text(label, fontSize = 10.sp, color = p.inkFaint)
        Spacer(Modifier.height(2.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = p.ink, fontSize = 14.sp),
            cursorBrush = SolidColor(p.signal),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .padding(vertical = 8.dp),
        )
    }
}

/**
 * Each row shows a type icon, the content, a meta line and a delete button. Only file rows respond
 * to a tap.
 */
@Composable
private fun CargoInboxRow(item: CargoItem, onOpen: () -> Unit, onDelete: () -> Unit) {
    val p = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.type == "file", onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (item.type == "file") Icons.Filled.Description else Icons.Filled.Message,
            null,
            modifier = Modifier.size(18.dp),
            tint = p.inkMuted,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // For text items the text itself is shown, falling back to the name when the text is
            // null. Long content is cut to two lines with an ellipsis.
            Text(
                if (item.type == "text") (item.text ?: item.name) else item.name,
                color = p.ink, fontSize = 13.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A file row reads its formatted size, a " · " separator, and then a relative time
            // such as minutes ago. Text rows show the relative time only.
            Text(
                (if (item.type == "file") formatCargoBytes(item.size) + " · " else "") +
                    DateUtils.getRelativeTimeSpanString(
                        item.receivedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    ),
                fontSize = 11.sp, color = p.inkFaint,
            )
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, "Delete", modifier = Modifier.size(18.dp), tint = p.inkFaint)
        }
    }
}

/**
 * Values under 1024 are shown in bytes, for example 1023 gives "1023 B". Larger values are divided
 * by 1024 per step, for example 1536 gives 1.5 and becomes "1.5 KB".
 */
private fun formatCargoBytes(b: Long): String {
    if (b < 1024) return "$b B"
    val units = arrayOf("KB", "MB", "GB")
    var v = b / 1024.0
    var i = 0
    // The loop stops at GB, the last unit, so 5 TB (5 × 1024⁴ bytes) prints as "5120.0 GB" rather
    // than moving to a larger unit.
    while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
    // String.format uses the default locale, so the decimal separator can be a comma on some
    // devices.
    return "%.1f %s".format(v, units[i])
}
