/*
 * Builds the browser's bottom sheets, each wrapped in SheetScaffold with the caller's onDismiss,
 * acting on an InterwebEngine and, for Shield and settings, an InterwebStore. Controls write each
 * change to the store at once and then copy it into a remembered local value, so the sheet redraws
 * without reading the store again. Actions that leave the sheet's purpose behind call onDismiss
 * after they run. PDFs go through two stages: PdfViewer downloads the file on the IO dispatcher
 * and counts its pages, then PdfPages opens its own renderer and draws pages as the list shows
 * them.
 */
package com.lornerix.interweb.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornerix.interweb.engine.InterwebDownloads
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebSearchEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebTab
import com.lornerix.interweb.engine.LornerixBrowser
import com.lornerix.interweb.engine.Shield
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The browser's own sheets: tabs, Shield, settings, a long-pressed link or image, and PDFs.

@Composable
internal fun TabsSheet(engine: InterwebEngine, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    SheetScaffold(onDismiss) {
        // The tabs are closed before the sheet is dismissed.
        SheetTitle("Tabs") {
            TextButton(onClick = { engine.closeAll(); onDismiss() }) { Text("Close all", color = p.danger) }
        }
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            // toList iterates a copy taken at this composition, and keying rows by tab id keeps
            // each row's state with its tab when others are closed.
            items(engine.tabs.toList(), key = { it.id }) { t ->
                val selected = t === engine.active
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (selected) p.surfaceSunken else Color.Transparent)
                        .clickable(onClick = TabSelectAction({ engine.select(it); onDismiss() }, t))
                        .padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (t.incognito) {
                        Icon(Icons.Filled.VisibilityOff, "Incognito", Modifier.size(15.dp), tint = p.inkMuted)
                        Spacer(Modifier.width(10.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(t.displayTitle, color = p.ink, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The start page shows only its title, with no URL line under it.
                        if (!t.isStartPage) {
                            Text(t.url, color = p.inkFaint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Closing a tab leaves the sheet open, so several tabs can be closed in a row.
                    IconButton(onClick = TabCloseAction(engine::closeTab, t)) {
                        Icon(Icons.Filled.Close, "Close tab", Modifier.size(17.dp), tint = p.inkMuted)
                    }
                }
            }
        }
        Row(Modifier.padding(horizontal = 12.dp)) {
            TextButton(onClick = { engine.newTab(); onDismiss() }) { Text("New tab", color = p.signal) }
            TextButton(onClick = { engine.newTab(incognito = true); onDismiss() }) { Text("New incognito tab", color = p.signal) }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
internal fun ShieldSheet(engine: InterwebEngine, store: InterwebStore, tab: InterwebTab, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Prefers the host the page reports and falls back to a key derived from the tab's URL; it may
    // be blank, which the pause button checks.
    val host = tab.pageHost ?: LornerixBrowser.hostKey(tab.url)
    // Both values are read from the store once, when the sheet is first composed, and afterwards
    // change only through this sheet's own controls.
    var level by remember { mutableIntStateOf(store.shieldLevel) }
    var paused by remember { mutableStateOf(host in store.shieldPausedHosts()) }
    // The value of shieldTick is read but unused; report comes only from engine.shield.report for
    // this tab and host, evaluated on each recomposition.
    val report = engine.shieldTick.let { engine.shield.report(tab.id, host) }

    SheetScaffold(onDismiss) {
        SheetTitle("Shield")
        Column(Modifier.padding(horizontal = 20.dp)) {
            // While paused, the heading names the host instead of giving a block count.
            Text(
                if (paused) "Paused on $host" else "${report.blocked} blocked on this page",
                color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            // Each entry of report.top is destructured into a blocked host and its count.
            report.top.forEach { (blockedHost, count) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(blockedHost, Modifier.weight(1f), color = p.inkMuted, fontSize = 12.sp, maxLines = 1)
                    Text("$count", color = p.inkFaint, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            SectionLabel("LEVEL")
            Shield.LEVELS.forEach { spec ->
                ChoiceRow("${spec.level} · ${spec.label}", spec.level == level, spec.blurb) {
                    // The store is written first; the local level then moves the selection mark.
                    store.shieldLevel = spec.level
                    level = spec.level
                }
            }
            // The pause list is keyed by host, so with no host there is nothing to pause.
            if (host.isNotBlank()) {
                // The store is toggled according to the old paused value, the local flag is
                // flipped, and then the page reloads so it loads under the new setting.
                TextButton(onClick = {
                    if (paused) store.removeShieldPause(host) else store.addShieldPause(host)
                    paused = !paused
                    engine.reload()
                }) {
                    Text(if (paused) "Resume Shield on $host" else "Pause Shield on $host", color = p.signal)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
internal fun SettingsSheet(
    engine: InterwebEngine,
    store: InterwebStore,
    theme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    // These locals mirror the store for display; every control writes the store and then its
    // local.
    var searchEngine by remember { mutableStateOf(store.searchEngine) }
    var homepage by remember { mutableStateOf(store.homepage) }
    var desktop by remember { mutableStateOf(store.desktopMode) }
    var blockThirdParty by remember { mutableStateOf(store.blockThirdPartyCookies) }

    SheetScaffold(onDismiss) {
        SheetTitle("Settings")
        Column(Modifier.padding(horizontal = 20.dp)) {
            SectionLabel("SEARCH ENGINE")
            InterwebSearchEngine.entries.forEach { choice ->
                ChoiceRow(choice.label, choice == searchEngine) { store.searchEngine = choice; searchEngine = choice }
            }
            SectionLabel("HOMEPAGE")
            BasicTextField(
                value = homepage,
                onValueChange = { homepage = it; store.homepage = it },
                singleLine = true,
                textStyle = TextStyle(color = p.ink, fontSize = 13.sp),
                cursorBrush = SolidColor(p.ink),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Radii.sm)).background(p.surfaceSunken).padding(10.dp),
            )
            SectionLabel("BROWSING")
            SwitchRow("Desktop site for new tabs", desktop) { store.desktopMode = it; desktop = it }
            SwitchRow("Block third-party cookies", blockThirdParty) { store.blockThirdPartyCookies = it; blockThirdParty = it }
            SectionLabel("THEME")
            // The theme is not held here: the mark follows the theme parameter, so it moves only
            // once the caller passes the new mode back in.
            ThemeMode.entries.forEach { mode ->
                ChoiceRow(mode.name.lowercase().replaceFirstChar { it.uppercase() }, mode == theme) { onThemeChange(mode) }
            }
            SectionLabel("PRIVACY")
            // Each label is paired with its action; these actions confirm with a toast and leave
            // the sheet open.
            listOf(
                "Clear history" to { store.clearHistory(); engine.toast("History cleared") },
                "Clear favourites" to { store.clearFavourites(); engine.toast("Favourites cleared") },
                "Clear cookies and site data" to { engine.clearCookies(); engine.toast("Cookies and site data cleared") },
            ).forEach { (label, action) ->
                Text(label, Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 10.dp), color = p.danger, fontSize = 13.5.sp)
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
internal fun LongPressSheet(engine: InterwebEngine, target: InterwebEngine.LongPressTarget, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // May be null; in that case links open in a normal tab and the download gets no WebView or
    // user agent.
    val page = engine.active
    SheetScaffold(onDismiss) {
        // Shows the link when there is one, otherwise the image URL, otherwise an empty line.
        Text(
            target.linkUrl ?: target.imageUrl.orEmpty(),
            Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = p.inkMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // Offers only the actions for whichever URLs are present, so a linked image gets all
        // three.
        val actions = buildList<Pair<String, () -> Unit>> {
            target.linkUrl?.let { link ->
                add("Open in new tab" to { engine.newTab(link, incognito = page?.incognito == true, select = false) })
                add("Copy link" to { clipboard.setText(AnnotatedString(link)) })
            }
            target.imageUrl?.let { image ->
                add("Download image" to {
                    // Passes the active WebView and its user agent string along with the image
                    // URL.
                    InterwebDownloads.start(context, page?.webView, image, page?.webView?.settings?.userAgentString, null, null)
                })
            }
        }
        actions.forEach { (label, action) ->
            Text(
                label,
                Modifier.fillMaxWidth().clickable { action(); onDismiss() }.padding(horizontal = 20.dp, vertical = 13.dp),
                color = p.ink, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** Fetches a PDF into the cache and shows its pages through Android's PdfRenderer. */
@Composable
internal fun PdfViewer(url: String, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // Keyed by url, so a different URL starts again from Loading.
    var state by remember(url) { mutableStateOf<PdfLoadState>(PdfLoadState.Loading) }
    LaunchedEffect(url) {
        // Network and file work runs on the IO dispatcher, and its result is assigned back as the
        // new state.
        state = withContext(Dispatchers.IO) {
            // Any exception from the download, the file or the renderer becomes an Error holding
            // its message, or the exception's class name if it has none.
            runCatching {
                // The cache name is the URL's hash as an unsigned number, so there is no minus
                // sign: a hash of -1 becomes 4294967295.pdf. The pdf folder is created if missing.
                val file = File(context.cacheDir, "pdf/${url.hashCode().toUInt()}.pdf").apply { parentFile?.mkdirs() }
                // Both streams are closed by use, and an existing file of the same name is
                // overwritten.
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // The renderer is opened only to read the page count and closed straight away; a
                // file it cannot open throws and ends in Error.
                val pages = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { it.pageCount }
                PdfLoadState.Loaded(pages, file)
            }.getOrElse { PdfLoadState.Error(it.message ?: it.javaClass.simpleName) }
        }
    }
    SheetScaffold(onDismiss) {
        // Takes the last path segment before any query, so /docs/guide.pdf?v=2 gives guide.pdf; an
        // empty result falls back to "PDF".
        SheetTitle(url.substringBefore('?').substringAfterLast('/').ifBlank { "PDF" })
        when (val s = state) {
            PdfLoadState.Loading -> CircularProgressIndicator(Modifier.padding(20.dp).size(22.dp))
            is PdfLoadState.Error -> Text("Couldn't open this PDF: ${s.message}", Modifier.padding(20.dp), color = p.danger, fontSize = 13.sp)
            is PdfLoadState.Loaded -> PdfPages(s)
        }
    }
}

@Composable
private fun PdfPages(doc: PdfLoadState.Loaded) {
    // A second renderer is kept for as long as this document is shown and is closed by the
    // DisposableEffect when it leaves composition.
    val renderer = remember(doc) { PdfRenderer(ParcelFileDescriptor.open(doc.file, ParcelFileDescriptor.MODE_READ_ONLY)) }
    DisposableEffect(renderer) { onDispose { renderer.close() } }
    LazyColumn(Modifier.heightIn(max = 640.dp)) {
        // Pages are composed lazily, so only those scrolled into view are rendered.
        items(doc.pageCount) { index ->
            val bitmap = remember(index) {
                // PdfRenderer allows one open page at a time, so rendering is serialised on the
                // renderer.
                synchronized(renderer) {
                    renderer.openPage(index).use { page ->
                        Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                            // Starts from white, since render draws only the page's content and
                            // would otherwise leave unpainted areas transparent.
                            it.eraseColor(android.graphics.Color.WHITE)
                            // With no clip and no transform, the page is scaled to fill the whole
                            // bitmap.
                            page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
            // The content description numbers pages from 1.
            Image(bitmap.asImageBitmap(), "Page ${index + 1}", Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

/**
 * Holds no state of its own; the caller must update checked from onChange for the switch to move.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = p.ink, fontSize = 13.5.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
