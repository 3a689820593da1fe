/*
 * Builds the browser's Compose UI. InterwebApp shows the terms until they are accepted and picks
 * the theme. BrowserScreen lays out the address bar, the page area and the navigation bar, then
 * draws sheets and dialogs over them. On entry, the engine's callbacks for long presses, PDFs and
 * site permissions are pointed at local state, so the engine asks and the screen answers by
 * showing a sheet. AddressBar, NavigationBar and FindBar read tab and engine state directly on
 * each composition.
 */
package com.lornerix.interweb.ui

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lornerix.interweb.agent.AgentControlHolder
import com.lornerix.interweb.agent.AgentMode
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebTab
import com.lornerix.interweb.engine.InterwebVault
import com.lornerix.interweb.engine.PendingUrl
import com.lornerix.interweb.engine.ReadAloudHolder
import com.lornerix.interweb.engine.addToHomeScreen
import kotlinx.coroutines.launch

/** The app: the terms until they are accepted, then the browser, in the stored theme. */
@Composable
fun InterwebApp(engine: InterwebEngine) {
    val context = LocalContext.current
    val store = remember { InterwebStore.getInstance(context) }
    // A stored theme name that matches no ThemeMode falls back to SYSTEM instead of throwing.
    var theme by remember { mutableStateOf(runCatching { ThemeMode.valueOf(store.themeMode) }.getOrDefault(ThemeMode.SYSTEM)) }
    var accepted by remember { mutableStateOf(store.termsAccepted) }
    InterwebTheme(theme) {
        if (!accepted) {
            // Both the store and the local state are set, so the gate goes away now and stays away
            // on the next start.
            TermsGate(onAccept = { store.termsAccepted = true; accepted = true })
        } else {
            // A theme change also updates the local state for this run and the store for later
            // ones.
            BrowserScreen(engine, store, theme, onThemeChange = { theme = it; store.themeMode = it.name })
        }
    }
}

/**
 * Which bottom sheet is open. Only one can be open at a time, and null means none.
 */
private enum class Sheet { TABS, SHIELD, SETTINGS, VOICE, PASSWORDS, AGENT, CARGO }

@Composable
private fun BrowserScreen(engine: InterwebEngine, store: InterwebStore, theme: ThemeMode, onThemeChange: (ThemeMode) -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val readAloud = remember { ReadAloudHolder.get(context) }
    // Remembered, so recomposition does not ask the holder for the server again.
    val server = remember { AgentControlHolder.server(context, engine) }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var findOpen by remember { mutableStateOf(false) }
    var longPress by remember { mutableStateOf<InterwebEngine.LongPressTarget?>(null) }
    var pdfUrl by remember { mutableStateOf<String?>(null) }
    // Holds the origin, what the site wants, and the callback that answers it. It is non-null
    // while the permission sheet is shown.
    var sitePermission by remember { mutableStateOf<Triple<String, String, (Boolean) -> Unit>?>(null) }

    // The callbacks are set again whenever the engine instance changes. The effect ends with
    // InterwebEngineDisposer, whose dispose runs when the engine changes or the screen leaves
    // composition.
    DisposableEffect(engine) {
        engine.onLongPress = { longPress = it }
        engine.onPdfRequested = { pdfUrl = it }
        engine.onSitePermission = { origin, what, answer -> sitePermission = Triple(origin, what, answer) }
        InterwebEngineDisposer(engine)
    }
    // The control port comes back with the app when the user left agent control on.
    LaunchedEffect(server) {
        // A failed start is swallowed, so the screen still opens.
        if (store.agentMode != AgentMode.OFF.name) runCatching { server.start() }
    }
    val pending = PendingUrl.value
    // A new PendingUrl value, such as one from onNewIntent, restarts this effect, which opens the
    // value in a new tab.
    LaunchedEffect(pending) {
        if (pending != null) {
            engine.newTab(pending)
            // Clearing it stops the same url from opening again; the effect then restarts with
            // null and does nothing.
            PendingUrl.value = null
        }
    }
    // Back is taken over only while there is a fullscreen view or history. Otherwise the system
    // handles it.
    BackHandler(enabled = engine.customView != null || engine.canGoBack) {
        if (engine.customView != null) engine.exitFullscreen() else engine.goBack()
    }

    val tab = engine.active
    Box(Modifier.fillMaxSize().background(p.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            if (tab != null) {
                AddressBar(engine, store, tab, onShield = { sheet = Sheet.SHIELD }, onTabs = { sheet = Sheet.TABS }) {
                    Box {
                        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "Menu", tint = p.ink) }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // A local helper pairs each label with its action, so the whole menu
                            // is one list.
                            fun item(label: String, action: () -> Unit) = Pair(label, action)
                            // Each item closes the menu before running its action.
                            listOf(
                                item("New tab") { engine.newTab() },
                                item("New incognito tab") { engine.newTab(incognito = true) },
                                item("Find in page") { findOpen = true },
                                item(if (tab.desktopMode) "Mobile site" else "Desktop site") { engine.setDesktopMode(tab, !tab.desktopMode) },
                                item("Add to home screen") { addToHomeScreen(context, tab.url, tab.displayTitle, tab.favicon) },
                                item("Read aloud") { scope.launch { speakPageText(engine, tab, readAloud) } },
                                item("Voice settings") { sheet = Sheet.VOICE },
                                item("Saved passwords") { sheet = Sheet.PASSWORDS },
                                item("Agent controls") { sheet = Sheet.AGENT },
                                item("Cargo") { sheet = Sheet.CARGO },
                                item("Shield") { sheet = Sheet.SHIELD },
                                item("Settings") { sheet = Sheet.SETTINGS },
                            ).forEach { (label, action) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                            }
                        }
                    }
                }
                // Closing the find bar also calls engine.clearFind.
                if (findOpen) FindBar(engine, onClose = { findOpen = false; engine.clearFind() })
                if (tab.isLoading) {
                    // Progress is read through a lambda, so the bar follows tab.progress; it is
                    // shown only while the tab loads.
                    LinearProgressIndicator(
                        progress = { tab.progress },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = p.signal,
                        trackColor = Color.Transparent,
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The start page is drawn in Compose and no WebView is shown for it. Incognito
                // tabs get an empty history list.
                if (tab != null && tab.isStartPage) {
                    StartPage(
                        incognito = tab.incognito,
                        history = if (tab.incognito) emptyList() else store.history(),
                        favourites = store.favourites(),
                        engine = store.searchEngine,
                        columns = 4,
                        onOpen = { engine.load(it, tab) },
                    )
                } else if (tab != null) {
                    // key(tab.id) gives each tab its own AndroidView. Switching tabs therefore
                    // runs the factory for the new tab's WebView instead of reusing the old view.
                    key(tab.id) {
                        // A view can have only one parent. The tab's WebView may still be attached
                        // from an earlier composition, so it is detached before it is handed over.
                        AndroidView(
                            factory = { ctx -> engine.webViewFor(ctx, tab).also { (it.parent as? ViewGroup)?.removeView(it) } },
                            modifier = Modifier.fillMaxSize().testTag("page"),
                        )
                    }
                }
            }
            ReadAloudBar(readAloud)
            NavigationBar(engine, tab)
        }
        // A fullscreen video covers everything until it ends or back is pressed.
        engine.customView?.let { view ->
            key(view) {
                // The same detach applies to the fullscreen view, for the same one-parent rule.
                AndroidView(
                    factory = { (view.parent as? ViewGroup)?.removeView(view); view },
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                )
            }
        }
    }

    // Every sheet closes by setting sheet back to null.
    val close = { sheet = null }
    when (sheet) {
        Sheet.TABS -> TabsSheet(engine, close)
        // The Shield sheet needs a tab. With no tab, nothing is shown while sheet stays SHIELD.
        Sheet.SHIELD -> if (tab != null) ShieldSheet(engine, store, tab, close)
        Sheet.SETTINGS -> SettingsSheet(engine, store, theme, onThemeChange, close)
        Sheet.VOICE -> VoiceSettingsSheet(readAloud, close)
        // The vault instance is remembered only while the passwords sheet is in composition.
        Sheet.PASSWORDS -> SavedPasswordsSheet(remember { InterwebVault.getInstance(context) }, close)
        Sheet.AGENT -> AgentControlsSheet(engine, store, close)
        Sheet.CARGO -> CargoSheet(close)
        null -> Unit
    }
    // Each of these overlays shows while its value is non-null, and clears that value on close.
    longPress?.let { LongPressSheet(engine, it) { longPress = null } }
    pdfUrl?.let { PdfViewer(it) { pdfUrl = null } }
    // reply clears the state before answering, so the sheet goes away whether the site is allowed
    // or refused.
    sitePermission?.let { (origin, what, answer) ->
        val reply = { allowed: Boolean -> sitePermission = null; answer(allowed) }
        // Dismissing the sheet refuses the site.
        SheetScaffold(onDismiss = { reply(false) }) {
            SheetTitle("$origin wants to use: $what")
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { reply(true) }) { Text("Allow") }
                TextButton(onClick = { reply(false) }) { Text("Deny", color = p.danger) }
            }
        }
    }
    AgentApprovalSheet(server) {}
}

@Composable
private fun AddressBar(
    engine: InterwebEngine,
    store: InterwebStore,
    tab: InterwebTab,
    onShield: () -> Unit,
    onTabs: () -> Unit,
    menu: @Composable () -> Unit,
) {
    val p = LocalPalette.current
    val focus = LocalFocusManager.current
    // The typed text resets when the tab or its url changes, so the box shows the new url. On the
    // start page it is empty and shows the hint.
    var address by remember(tab.id, tab.url) { mutableStateOf(if (tab.isStartPage) "" else tab.url) }
    // The star is read again from the store for each new url.
    var starred by remember(tab.url) { mutableStateOf(!tab.isStartPage && store.isFavourite(tab.url)) }
    // shieldTick moves whenever a request is blocked or a page starts, so the count stays live.
    val blocked = engine.shieldTick.let { engine.shield.report(tab.id, tab.pageHost.orEmpty()).blocked }

    Row(
        Modifier.fillMaxWidth().background(p.chrome).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(Radii.lg)).background(p.surface).padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (address.isEmpty()) {
                Text(if (tab.incognito) "Search privately" else "Search or type a web address", color = p.inkFaint, fontSize = 13.5.sp, maxLines = 1)
            }
            // On Go, non-blank text is passed as typed to engine.load; blank text only drops
            // focus.
            BasicTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth().testTag("address"),
                textStyle = TextStyle(color = p.ink, fontSize = 13.5.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    if (address.isNotBlank()) engine.load(address, tab)
                    focus.clearFocus()
                }),
                singleLine = true,
                cursorBrush = SolidColor(p.ink),
            )
        }
        // No star is offered on the start page.
        if (!tab.isStartPage) {
            // The value toggleFavourite returns becomes the new star state.
            IconButton(onClick = { starred = store.toggleFavourite(tab.url, tab.title) }) {
                Icon(
                    if (starred) Icons.Filled.Star else Icons.Filled.StarBorder,
                    if (starred) "Remove from favourites" else "Add to favourites",
                    Modifier.size(20.dp),
                    tint = if (starred) p.signal else p.inkMuted,
                )
            }
        }
        IconButton(onClick = onShield) {
            Box(contentAlignment = Alignment.Center) {
                // For example, 3 blocked requests show "3" on a live-coloured shield, while 0
                // shows a muted one.
                Icon(Icons.Filled.Shield, "Shield", Modifier.size(22.dp), tint = if (blocked > 0) p.live else p.inkMuted)
                Text("$blocked", color = p.onSignal, fontSize = 8.5.sp)
            }
        }
        IconButton(onClick = onTabs, modifier = Modifier.semantics { contentDescription = "Tabs" }) {
            Box(
                Modifier.size(22.dp).border(1.5.dp, p.ink, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("${engine.tabs.size}", color = p.ink, fontSize = 11.sp)
            }
        }
        menu()
    }
}

@Composable
private fun NavigationBar(engine: InterwebEngine, tab: InterwebTab?) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().background(p.chrome).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back follows the engine's canGoBack, while Forward follows the tab's canGoForward.
        IconButton(onClick = { engine.goBack() }, enabled = engine.canGoBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = if (engine.canGoBack) p.ink else p.inkFaint)
        }
        IconButton(onClick = { engine.goForward() }, enabled = tab?.canGoForward == true) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, "Forward", tint = if (tab?.canGoForward == true) p.ink else p.inkFaint)
        }
        if (tab?.isLoading == true) {
            IconButton(onClick = { engine.reload() }) { Icon(Icons.Filled.Close, "Stop", tint = p.ink) }
        } else {
            IconButton(onClick = { engine.reload() }) { Icon(Icons.Filled.Refresh, "Reload", tint = p.ink) }
        }
        // Home calls engine.goHome whatever the tab's state.
        IconButton(onClick = { engine.goHome() }) { Icon(Icons.Filled.Home, "Home", tint = p.ink) }
    }
}

@Composable
private fun FindBar(engine: InterwebEngine, onClose: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().background(p.chrome).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (engine.findQuery.isEmpty()) Text("Find in page", color = p.inkFaint, fontSize = 13.sp)
            // The query lives in the engine, so each keystroke goes through engine.find and the
            // field shows engine.findQuery.
            BasicTextField(
                value = engine.findQuery,
                onValueChange = { engine.find(it) },
                modifier = Modifier.fillMaxWidth().testTag("find"),
                textStyle = TextStyle(color = p.ink, fontSize = 13.sp),
                singleLine = true,
                cursorBrush = SolidColor(p.ink),
            )
        }
        // The counter comes from engine state; for example, "2 of 5".
        Text("${engine.findMatchIndex} of ${engine.findMatchCount}", color = p.inkMuted, fontSize = 12.sp)
        // findNext(false) moves to the previous match and findNext(true) to the next.
        IconButton(onClick = { engine.findNext(false) }) { Icon(Icons.Filled.KeyboardArrowUp, "Previous match", tint = p.ink) }
        IconButton(onClick = { engine.findNext(true) }) { Icon(Icons.Filled.KeyboardArrowDown, "Next match", tint = p.ink) }
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close find", tint = p.inkMuted) }
    }
}
