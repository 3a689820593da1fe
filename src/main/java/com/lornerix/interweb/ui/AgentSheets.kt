/*
 * Builds the Compose sheets for driving the agent control server and for managing saved logins.
 * AgentControlsSheet reads the stored mode, and each tap on a mode runs applyMode, which saves it,
 * tells the broker, and starts or stops the shared server. The connect command and token appear
 * only while the server reports running. AgentApprovalSheet shows the head of the broker's pending
 * requests and sends one answer per tap or dismiss. SavedPasswordsSheet re-reads vault.all() after
 * any add or row change, and AgentLogSheet reads the persistent log once each time it opens.
 */
package com.lornerix.interweb.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornerix.interweb.agent.ActivityEntry
import com.lornerix.interweb.agent.AgentControlHolder
import com.lornerix.interweb.agent.AgentControlServer
import com.lornerix.interweb.agent.AgentLog
import com.lornerix.interweb.agent.AgentMode
import com.lornerix.interweb.agent.AgentPermissionBroker
import com.lornerix.interweb.agent.ApprovalRequest
import com.lornerix.interweb.agent.Decision
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebVault

/**
 * Rows in the mode picker are drawn in this list order, and each entry's mode is the value
 * applyMode receives when its row is tapped. The list supplies only display text.
 */
private val MODE_INFO = listOf(
    ModeInfo(
        AgentMode.OFF, "Off",
        "The control port isn't listening at all. Nothing on this device or connected to it can drive Interweb.",
    ),
    ModeInfo(
        AgentMode.RESEARCH, "Research only",
        "An agent can read pages, list tabs and take screenshots. Every write — clicking, typing, downloading, logging in — is refused outright, not queued.",
    ),
    ModeInfo(
        AgentMode.ASK, "Ask each time",
        "Reads run free. Every write waits for you to say yes, right here, before it happens.",
    ),
    ModeInfo(
        AgentMode.AUTOPILOT, "Autopilot (bypass permissions)",
        "Everything runs unattended and is logged below — clicking, typing, downloads, and logging in with any password you've shared. Only turn this on for a task you trust.",
    ),
)

// ── Agent controls (mode selection + endpoint + live activity log) ──────────

@Composable
fun AgentControlsSheet(engine: InterwebEngine, store: InterwebStore, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // valueOf throws on an unknown stored name, and runCatching turns that into OFF. Because of
    // remember, the store is read only on the sheet's first composition.
    var mode by remember { mutableStateOf(runCatching { AgentMode.valueOf(store.agentMode) }.getOrDefault(AgentMode.OFF)) }
    // Remembered so that every applyMode call acts on the same server object for the life of the
    // sheet.
    val server = remember { AgentControlHolder.server(context, engine) }
    // A local copy that is refreshed only inside applyMode, so a server change made elsewhere
    // shows after the next mode tap or when the sheet is reopened.
    var running by remember { mutableStateOf(server.running) }
    var startError by remember { mutableStateOf("") }
    val broker = AgentControlHolder.broker()
    // Without a broker there is no activity feed; fall back to an empty list.
    val activity by broker?.activity?.collectAsState() ?: remember { mutableStateOf(emptyList<ActivityEntry>()) }

    // The steps run in order: UI state and store first, then the broker, then the server. A failed
    // start therefore still leaves the new mode saved and reported to the broker.
    fun applyMode(next: AgentMode) {
        mode = next
        store.agentMode = next.name
        broker?.onModeChanged(next)
        // A start failure is shown under the modes. running then stays false, and the connect
        // instructions below stay hidden while the selected mode still shows as on.
        startError = ""
        // start() is tried only when the server is not already running. For example, ASK to
        // AUTOPILOT on a live server skips start() and leaves startError empty, while choosing OFF
        // always calls stop(). An exception without a message yields an empty startError, so
        // nothing is shown.
        if (next == AgentMode.OFF) server.stop() else if (!server.running) startError = runCatching { server.start() }.exceptionOrNull()?.message.orEmpty()
        running = server.running
    }

    SheetScaffold(onDismiss) {
        SheetTitle("Agent controls")
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                "Lets an AI agent on a computer connected to this phone (adb forward over USB) drive this browser — open pages, click, type, log in with a saved password. Off by default.",
                color = palette.inkMuted, fontSize = 12.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(16.dp))

            MODE_INFO.forEach { info ->
                ChoiceRow(info.label, info.mode == mode, info.blurb) { applyMode(info.mode) }
            }
            if (startError.isNotEmpty()) Text(startError, color = palette.danger, fontSize = 12.sp)

            // The instructions appear only when the server reports running and a mode other than
            // OFF is selected.
            if (running && mode != AgentMode.OFF) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("CONNECT FROM A COMPUTER")
                // The same port is used on both sides, so the computer reaches the phone's
                // listener on its own localhost at that number. Tapping the box copies exactly
                // this command.
                val command = "adb forward tcp:${server.port} tcp:${server.port}"
                Text(
                    command,
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(Radii.sm))
                        .background(palette.surfaceSunken)
                        .clickable { clipboard.setText(AnnotatedString(command)) }
                        .padding(10.dp),
                    color = palette.ink, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Token", color = palette.inkMuted, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    // Only the first 16 characters are shown, followed by an ellipsis. A shorter
                    // token is shown whole but still gets the ellipsis. The button copies the full
                    // token.
                    Text(server.token.take(16) + "…", Modifier.weight(1f), color = palette.ink, fontSize = 11.sp)
                    IconButton(onClick = { clipboard.setText(AnnotatedString(server.token)) }) {
                        Icon(Icons.Filled.ContentCopy, "Copy token", Modifier.size(15.dp), tint = palette.inkMuted)
                    }
                }
            }

            if (activity.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("RECENT ACTIVITY")
                LazyColumn(Modifier.heightIn(max = 200.dp)) {
                    // At most 30 entries from the front of the broker's list are drawn, inside a
                    // box that is capped at 200dp and scrolls.
                    items(activity.take(30)) { entry -> ActivityEntryRow(entry, palette) }
                }
            }

            Spacer(Modifier.height(14.dp))
            // Opening the log sheet keeps this sheet open, because the log's dismiss only resets
            // this flag.
            var showLog by remember { mutableStateOf(false) }
            Text(
                "View persistent log (AGENTS.md)",
                Modifier.clickable { showLog = true }, color = palette.signal, fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(10.dp))
            if (showLog) AgentLogSheet(context, onDismiss = { showLog = false })
        }
    }
}

/**
 * Shows nothing until a broker exists and has at least one pending request, then shows only the
 * first one. Each button sends a single answer for that request's id and then calls onResolved.
 * Dismissing the sheet counts as DENY. "Always allow" passes true as a third argument alongside
 * ALLOW, and the broker decides what that keeps. When the pending list changes, the sheet
 * recomposes around the new head.
 */
@Composable
fun AgentApprovalSheet(server: AgentControlServer, onResolved: () -> Unit) {
    val broker = AgentControlHolder.broker() ?: return
    val pending by broker.pendingRequests.collectAsState()
    val request: ApprovalRequest = pending.firstOrNull() ?: return
    val palette = LocalPalette.current

    SheetScaffold(onDismiss = { broker.answer(request.id, Decision.DENY); onResolved() }) {
        SheetTitle("Agent wants to: ${request.tool}")
        Column(Modifier.padding(horizontal = 20.dp)) {
            // The host line is left out when the host is blank or only whitespace.
            if (request.host.isNotBlank()) {
                Text(request.host, color = palette.inkMuted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
            }
            Text(request.detail, color = palette.ink, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { broker.answer(request.id, Decision.ALLOW); onResolved() }) {
                    Text("Allow")
                }
                TextButton(onClick = { broker.answer(request.id, Decision.ALLOW, true); onResolved() }) {
                    Text("Always allow")
                }
                TextButton(onClick = { broker.answer(request.id, Decision.DENY); onResolved() }) {
                    Text("Deny", color = palette.danger)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// ── Saved passwords (vault management) ──────────────────────────────────────

@Composable
fun SavedPasswordsSheet(vault: InterwebVault, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    // A snapshot of vault.all() that is not observed. Every path here that changes the vault
    // reassigns it, which is how the list refreshes.
    var creds by remember { mutableStateOf(vault.all()) }
    var showAdd by remember { mutableStateOf(false) }

    SheetScaffold(onDismiss) {
        SheetTitle("Saved passwords") {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, "Add", Modifier.size(19.dp), tint = palette.signal)
            }
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
            Text(
                "Encrypted on this device. \"Share with agent\" is off by default for every login — turn it on only for sites you'd want an agent signing into on your behalf.",
                color = palette.inkFaint, fontSize = 11.sp, lineHeight = 15.sp,
            )
        }
        // With no entries, the message shows above an empty list.
        if (creds.isEmpty()) {
            Text("Nothing saved yet.", Modifier.padding(20.dp), color = palette.inkFaint, fontSize = 13.sp)
        }
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            // Each host and username pair must be unique in creds, since LazyColumn rejects
            // duplicate keys.
            items(creds, key = { it.host + "|" + it.username }) { cred ->
                CredentialRow(cred, vault, palette) { creds = vault.all() }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    if (showAdd) {
        // After vault.add, the list is reloaded from the vault rather than appended to, and then
        // the add sheet closes.
        AddPasswordSheet(onDismiss = { showAdd = false }, onAdd = { host, username, password, shareWithAgent ->
            vault.add(host, username, password, shareWithAgent)
            creds = vault.all()
            showAdd = false
        })
    }
}

/**
 * The draft fields live in local state and are dropped when the sheet leaves composition. share
 * starts false, so a new login is not shared unless the switch is turned on.
 */
@Composable
private fun AddPasswordSheet(onDismiss: () -> Unit, onAdd: (String, String, String, Boolean) -> Unit) {
    val palette = LocalPalette.current
    var host by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var share by remember { mutableStateOf(false) }

    SheetScaffold(onDismiss) {
        SheetTitle("Add a saved login")
        Column(Modifier.padding(horizontal = 20.dp)) {
            LabelledField("Website", host) { host = it }
            LabelledField("Username or email", username) { username = it }
            LabelledField("Password", password, isPassword = true) { password = it }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Share with agent", color = palette.ink, fontSize = 13.sp)
                Switch(checked = share, onCheckedChange = { share = it })
            }
            // Save stays disabled until all three fields hold non-blank text, and the click checks
            // this again. Host and username are trimmed before onAdd, but the password is passed
            // as typed. For example, a host of "  a.com " is saved as "a.com", while spaces in the
            // password are kept.
            TextButton(
                enabled = host.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
                onClick = { if (host.isNotBlank() && username.isNotBlank() && password.isNotBlank()) onAdd(host.trim(), username.trim(), password, share) },
            ) { Text("Save") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The caller owns the text: value comes in and every edit goes out through onChange, so typing
 * appears only if the caller writes it back. isPassword masks the display only, and value still
 * holds the real characters.
 */
@Composable
private fun LabelledField(label: String, value: String, isPassword: Boolean = false, onChange: (String) -> Unit) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = palette.inkFaint, fontSize = 10.5.sp)
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
            cursorBrush = SolidColor(palette.ink),
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Radii.sm))
                .background(palette.surfaceSunken)
                .padding(10.dp),
        )
    }
}

// Plain text view of the persistent AGENTS.md log, with a Clear action.
@Composable
private fun AgentLogSheet(context: Context, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    // Read once when the sheet enters composition, so the text does not update while the sheet is
    // open.
    val text = remember { AgentLog.readAll(context) }
    SheetScaffold(onDismiss) {
        SheetTitle("AGENTS.md") {
            // Clearing also closes the sheet at once, so the emptied log is never shown in this
            // instance.
            Text("Clear", Modifier.clickable { AgentLog.clear(context); onDismiss() },
                color = palette.danger, fontSize = 13.sp)
        }
        LazyColumn(Modifier.heightIn(max = 420.dp).padding(horizontal = 20.dp)) {
            // The whole log is one item, and the lazy list only supplies scrolling inside the
            // 420dp cap.
            item { Text(text, color = palette.inkMuted, fontSize = 11.5.sp, lineHeight = 16.sp) }
        }
        Spacer(Modifier.height(10.dp))
    }
}
