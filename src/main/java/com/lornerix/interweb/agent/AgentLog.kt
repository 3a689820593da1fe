package com.lornerix.interweb.agent

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The durable record an agent leaves behind it — `AGENTS.md` in the app's files
 * dir.
 *
 * One line per tool call, so an agent connecting cold can read it back and see
 * what earlier sessions did on this device.
 */
object AgentLog {

    private const val FILE_NAME = "AGENTS.md"

    /** Keep the file bounded — it is read back into an agent's context. */
    private const val MAX_BYTES = 512 * 1024

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    @Synchronized
    fun append(context: Context, client: String, tool: String, outcome: String, detail: String) {
        val f = file(context)
        if (!f.exists()) {
            f.writeText(
                "# Interweb — Agent Session Log\n\n" +
                    "Written by the agent-control layer itself, one line per tool call. " +
                    "Read this at the start of a session (`read_agent_log`) to pick up prior context.\n\n",
            )
        }
        val line = "- ${timeFormat.format(Date())} · **$client** · `$tool` → $outcome" +
            if (detail.isBlank() || detail == tool) "" else " — ${detail.take(200)}"
        f.appendText(line + "\n")
        trimIfNeeded(f)
    }

    fun readAll(context: Context): String = runCatching { file(context).readText() }
        .getOrElse { "# Interweb — Agent Session Log\n\n(No activity yet.)\n" }

    /** Deletes the log file. */
    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }

    /** Drop the oldest half (keeping at least 50 lines) if we have grown past the cap, keeping the header. */
    private fun trimIfNeeded(f: File) {
        if (f.length() <= MAX_BYTES) return
        val lines = runCatching { f.readLines() }.getOrNull() ?: return
        // The header is everything above the first entry: the title and the paragraph under it.
        val headerEnd = lines.indexOfFirst { it.startsWith("- ") }.let { if (it < 0) 0 else it }
        val header = lines.take(headerEnd)
        val body = lines.drop(headerEnd)
        val kept = body.takeLast((body.size / 2).coerceAtLeast(50))
        runCatching { f.writeText((header + kept).joinToString("\n") + "\n") }
    }
}
