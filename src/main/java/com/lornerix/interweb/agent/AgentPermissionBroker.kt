package com.lornerix.interweb.agent

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The agent-control gatekeeper: every externally-triggered tool call runs
 * through here before it can touch the browser.
 *
 * Two coroutine-bridge halves:
 *  - [check] hands an [ApprovalRequest] to the UI and suspends until the
 *    human answers (or it times out → DENY).
 *  - [answer] is called from the UI's allow/deny buttons.
 *
 * State is in-memory only.
 */
class AgentPermissionBroker(private val getMode: () -> AgentMode) {

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val seq = AtomicInteger(0)

    private class Pending(
        val request: ApprovalRequest,
        val deferred: CompletableDeferred<Decision>,
        val timeout: Job,
    )

    /** In-flight calls keyed by id. */
    private val pending = ConcurrentHashMap<String, Pending>()

    /**
     * "Allow for this session": `toolName@host` pairs, so a grant for one tool
     * on one host does not carry over to another tool or host. Dies with the process.
     */
    private val sessionGrants = ConcurrentHashMap.newKeySet<String>()

    private val _pendingRequests = MutableStateFlow<List<ApprovalRequest>>(emptyList())
    val pendingRequests: StateFlow<List<ApprovalRequest>> = _pendingRequests

    private val _activity = MutableStateFlow<List<ActivityEntry>>(emptyList())
    val activity: StateFlow<List<ActivityEntry>> = _activity

    /**
     * Called before a tool runs.
     *
     * OFF refuses everything. Otherwise returns [Decision.ALLOW] immediately for
     * [ToolKind.READ] calls. RESEARCH refuses [ToolKind.WRITE] calls, AUTOPILOT
     * allows them. In ASK mode a WRITE call already granted this session is
     * allowed; any other suspends until [answer] is called or the timeout fires (→ DENY).
     */
    suspend fun check(
        spec: AgentToolSpec,
        client: String,
        host: String,
        detail: String,
    ): Decision {
        val mode = getMode()
        // OFF refuses everything; READ is safe in RESEARCH too.
        if (mode == AgentMode.OFF) return Decision.REFUSE
        if (spec.kind == ToolKind.READ) return Decision.ALLOW
        // Beyond this point we are handling WRITE calls only.
        if (mode == AgentMode.RESEARCH) return Decision.REFUSE
        if (mode == AgentMode.AUTOPILOT) return Decision.ALLOW
        // ASK mode: honour a session grant before prompting again.
        val sessionKey = "${spec.name}@$host"
        if (sessionKey in sessionGrants) return Decision.ALLOW

        // Build the request and surface it in the UI.
        val requestId = "ap${seq.incrementAndGet()}-${System.currentTimeMillis().toString(36)}"
        val request = ApprovalRequest(
            id = requestId,
            tool = spec.name,
            client = client,
            detail = detail,
            host = host,
            requestedAt = System.currentTimeMillis(),
        )
        val deferred = CompletableDeferred<Decision>()
        val timeoutJob = scope.launch {
            delay(APPROVAL_TIMEOUT_MS)
            // No answer in time: drop the request and deny.
            pending.remove(requestId)
            publishPending()
            deferred.complete(Decision.DENY)
        }
        pending[requestId] = Pending(request, deferred, timeoutJob)
        publishPending()
        return deferred.await()
    }

    /**
     * Called from the UI when the human approves or denies a pending request.
     *
     * If [always] is true an ALLOW decision also adds a session
     * grant for `${toolName}@${host}` so the next call for the same pair passes
     * without prompting again.
     */
    fun answer(id: String, decision: Decision, always: Boolean = false) {
        val removed = pending.remove(id) ?: return
        removed.timeout.cancel()
        if (always && decision == Decision.ALLOW) {
            sessionGrants += "${removed.request.tool}@${removed.request.host}"
        }
        publishPending()
        removed.deferred.complete(decision)
    }

    /**
     * When the mode changes to one other than ASK or AUTOPILOT, refuses all
     * in-flight requests and drops the session grants so nothing hangs open
     * after the mode flip.
     */
    fun onModeChanged(mode: AgentMode) {
        if (mode != AgentMode.ASK && mode != AgentMode.AUTOPILOT) {
            for ((_, entry) in pending) {
                entry.timeout.cancel()
                entry.deferred.complete(Decision.REFUSE)
            }
            pending.clear()
            sessionGrants.clear()
            publishPending()
        }
    }

    /** Clears all session grants. */
    fun clearGrants() {
        sessionGrants.clear()
    }

    /**
     * Prepends one entry to the activity feed. Capped at the latest [ACTIVITY_CAP]
     * entries so the UI does not grow unbounded.
     */
    fun log(client: String, tool: String, outcome: String, detail: String) {
        val entry = ActivityEntry(
            id = "a${seq.incrementAndGet()}",
            client = client,
            tool = tool,
            outcome = outcome,
            detail = detail,
            at = System.currentTimeMillis(),
        )
        _activity.update { (listOf(entry) + it).take(ACTIVITY_CAP) }
    }

    /** Clears the activity feed. */
    fun clearLog() {
        _activity.value = emptyList()
    }

    /** Publishes the current pending list to [pendingRequests]; one at a time, so the last published is the latest. */
    @Synchronized
    private fun publishPending() {
        _pendingRequests.value = pending.values.map { it.request }
    }

    companion object {
        /** How long an ask/allow prompt lives before it auto-denies. */
        private const val APPROVAL_TIMEOUT_MS: Long = 180_000L

        /** Maximum number of entries kept in the live activity feed. */
        private const val ACTIVITY_CAP = 300
    }
}
