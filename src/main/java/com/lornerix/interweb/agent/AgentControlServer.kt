package com.lornerix.interweb.agent

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The control port: a local HTTP server that lets an AI client call
 * Interweb's agent tools, as far as the user allows it.
 *
 *  * Binds 127.0.0.1 only.
 *  * A bearer token is written to `filesDir/control.json` together with the
 *    port and pid; every request except /health must carry it.
 *  * Requests carrying an Origin or Referer header are answered with 403, so
 *    web pages cannot drive the port.
 *  * Every call goes through [AgentPermissionBroker], which may refuse it
 *    (depending on the [AgentMode]), let the user deny it, or allow it.
 */
class AgentControlServer(
    private val context: Context,
    private val getMode: () -> AgentMode,
    private val broker: AgentPermissionBroker,
    private val tools: AgentTools
) {
    companion object {
        private const val BASE_PORT = 8933

        private const val HANDSHAKE_FILE = "control.json"

        private fun randomToken(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // Each of the 32 random bytes becomes two lowercase hex digits, so the token is always
            // 64 characters long.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private val pool = Executors.newCachedThreadPool()

    var token: String = ""
        private set
    var port: Int = 0
        private set

    val running: Boolean get() = serverSocket != null

    /** Start listening; idempotent. The token and port live for this run only. */
    fun start() {
        if (serverSocket != null) return
        token = randomToken()
        val socket = run {
            // Try 20 consecutive ports starting at BASE_PORT.
            for (candidate in BASE_PORT..BASE_PORT + 19) {
                try {
                    val s = ServerSocket(candidate, 50, InetAddress.getByName("127.0.0.1"))
                    port = candidate
                    return@run s
                } catch (_: IOException) {
                    // try the next port
                }
            }
            // Clearing the token before throwing leaves serverSocket null, so a later start()
            // tries all 20 ports again.
            token = ""
            throw IOException("Could not bind a control port between $BASE_PORT and ${BASE_PORT + 19}")
        }
        serverSocket = socket
        // Written after binding, so the file holds the bound port. A failed write is ignored, and
        // the server then runs with no handshake file.
        writeHandshake()
        acceptThread = thread(name = "interweb-agent-control", isDaemon = false) {
            while (true) {
                val client = try {
                    socket.accept()
                } catch (_: IOException) {
                    // accept() throws once stop() closes the socket, which ends this loop.
                    break
                }
                // Each connection gets its own worker, so a client waiting on the broker never
                // holds up accept().
                pool.submit {
                    try {
                        handle(client)
                    } catch (_: Throwable) {
                        // Errors on a single connection are ignored.
                    }
                }
            }
        }
    }

    fun stop() {
        runCatching { serverSocket?.close() }
        serverSocket = null
        // Closing the socket makes the accept loop fall out on its own
        acceptThread = null
        port = 0
        token = ""
        // Deleting the file keeps clients from reading a port and token that no longer work.
        runCatching { File(context.filesDir, HANDSHAKE_FILE).delete() }
    }

    private fun writeHandshake() {
        val handshake = JSONObject()
            .put("app", "Interweb")
            .put("port", port)
            .put("token", token)
            .put("pid", android.os.Process.myPid())
            .put("startedAt", System.currentTimeMillis())
        runCatching {
            File(context.filesDir, HANDSHAKE_FILE).writeText(handshake.toString())
        }
    }

    // ---- HTTP --------------------------------------------------------------

    private fun handle(socket: Socket) {
        socket.use { sock ->
            sock.soTimeout = 15_000
            val reader = sock.getInputStream().bufferedReader(Charsets.UTF_8)
            // The request line looks like "POST /call HTTP/1.1". With fewer than two
            // space-separated parts there is no path, and the connection closes without a reply.
            val first = reader.readLine() ?: return
            val parts = first.split(" ")
            if (parts.size < 2) return
            val method = parts[0]
            // The query string is dropped, so "/tools?x=1" is routed as /tools.
            val path = parts[1].substringBefore("?")
            val headers = HashMap<String, String>()
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    // Keys are lowercased to match the lookups below. If a header repeats, the
                    // last value wins.
                    headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
            }
            // A missing or non-numeric Content-Length means an empty body.
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            val body = if (length > 0) {
                val text = StringBuilder()
                val buffer = CharArray(minOf(length, 8192))
                // Content-Length counts UTF-8 bytes, so each character read counts its bytes (a
                // surrogate pair's halves count two each); asking for no more characters than bytes
                // left never reads past the body.
                var bytes = 0
                while (bytes < length) {
                    val r = reader.read(buffer, 0, minOf(buffer.size, length - bytes))
                    // If the stream ends early, the body is whatever arrived before it ended.
                    if (r == -1) break
                    text.append(buffer, 0, r)
                    for (i in 0 until r) bytes += buffer[i].code.let { if (it < 0x80) 1 else if (it < 0x800 || Character.isSurrogate(buffer[i])) 2 else 3 }
                }
                text.toString()
            } else {
                ""
            }
            respond(sock.getOutputStream(), method, path, headers, body)
        }
    }

    private fun respond(out: OutputStream, method: String, path: String, headers: Map<String, String>, body: String) {
        // /health needs no token and reports the current mode.
        if (path == "/health" && method == "GET") {
            writeJson(out, 200, JSONObject().put("app", "Interweb").put("mode", getMode().name.lowercase()))
            return
        }
        // This check only tests whether the header is present, so even an empty Origin or Referer
        // gets 403. It runs before the token check.
        if (headers.containsKey("origin") || headers.containsKey("referer")) {
            writeJson(out, 403, JSONObject().put(
                "error", "Interweb's control port does not accept requests from web pages."
            ))
            return
        }
        val auth = headers["authorization"].orEmpty()
        // A blank token means the server is stopped or failed to bind, so every call is rejected,
        // even one sending "Bearer " with nothing after it.
        if (token.isBlank() || auth != "Bearer $token") {
            writeJson(out, 401, JSONObject().put("error", "Bad or missing token."))
            return
        }
        when {
            path == "/tools" && method == "GET" -> {
                val list = JSONArray()
                for (spec in AGENT_TOOLS) {
                    list.put(
                        JSONObject()
                            .put("name", spec.name)
                            .put("kind", spec.kind.name.lowercase())
                            .put("summary", spec.summary)
                    )
                }
                writeJson(out, 200, JSONObject().put("tools", list))
            }
            path == "/call" && method == "POST" -> handleCall(out, body)
            else -> writeJson(out, 404, JSONObject().put("error", "No such endpoint: $path"))
        }
    }

    private fun handleCall(out: OutputStream, body: String) {
        // An empty or malformed body fails to parse and gets 400.
        val request = runCatching { JSONObject(body) }.getOrNull()
        if (request == null) {
            writeJson(out, 400, JSONObject().put("error", "Body was not JSON"))
            return
        }
        val name = request.optString("tool", "")
        val args = request.optJSONObject("args") ?: JSONObject()
        // The client label is capped at 80 characters before it reaches the broker and the log.
        val client = request.optString("client", "unknown AI client").take(80)
        val spec = AGENT_TOOLS_BY_NAME[name]
        if (spec == null) {
            writeJson(out, 400, JSONObject().put(
                "error", "Unknown tool \"$name\". GET /tools for the list."
            ))
            return
        }
        // Read before the broker decides and used only to word a refusal, so the message reflects
        // the mode at that moment.
        val mode = getMode()
        // A failed host lookup gives an empty host instead of failing the call.
        val host = runCatching { tools.hostForArgs(args) }.getOrNull().orEmpty()
        // Capped at 200 characters, for example "open({\"url\":...})" with long args cut short.
        val argsLine = "$name($args)".take(200)

        // This thread is a pool worker, not the UI, so it may block until
        // the broker has decided.
        runBlocking {
            when (broker.check(spec, client, host, argsLine)) {
                Decision.REFUSE -> {
                    val why = when (mode) {
                        AgentMode.OFF -> "Agent control is switched off in Interweb's settings."
                        AgentMode.RESEARCH -> "Interweb is in Research mode, which allows reading but refuses \"$name\". Switch to Ask or Bypass permissions in Settings \u2192 Agent controls."
                        else -> "Refused."
                    }
                    logBoth(client, name, "refused", why)
                    writeJson(out, 403, JSONObject().put("error", why).put("mode", mode.name.lowercase()))
                }
                Decision.DENY -> {
                    logBoth(client, name, "denied", "The user declined.")
                    writeJson(out, 403, JSONObject()
                        .put("error", "The user declined.")
                        .put("mode", mode.name.lowercase()))
                }
                else -> {
                    try {
                        val result = tools.run(name, args)
                        logBoth(client, name, "ok", name)
                        // Tool failures are still answered with 200 and
                        // "ok": false; the transport worked.
                        writeJson(out, 200, JSONObject().put("ok", true).put("result", result))
                    } catch (e: Exception) {
                        logBoth(client, name, "error", e.message.toString())
                        // When the exception has no message, its toString() is sent instead.
                        writeJson(out, 200, JSONObject().put("ok", false).put(
                            "error", e.message ?: e.toString()
                        ))
                    }
                }
            }
        }
    }

    private fun logBoth(client: String, tool: String, outcome: String, detail: String) {
        // Records the outcome both with the broker and in the agent log.
        broker.log(client, tool, outcome, detail)
        AgentLog.append(context, client, tool, outcome, detail)
    }

    private fun writeJson(out: OutputStream, status: Int, payload: JSONObject) {
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            else -> "Error"
        }
        // Content-Length counts UTF-8 bytes, not characters. Connection: close means one request
        // per connection.
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        // A client that has already hung up only produces a debug log line.
        runCatching {
            out.write(head.toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.flush()
        }.onFailure { Log.d("AgentControlServer", "write failed: ${it.message}") }
    }
}
