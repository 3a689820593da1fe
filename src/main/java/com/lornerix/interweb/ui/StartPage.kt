/*
 * Builds the start screen as one vertically scrolling column: a mark and caption that change with
 * the incognito flag, a search field, a grid of visited hosts and an optional favourites list.
 * Every tap and every Go action leaves the screen through the single onOpen callback, which
 * receives either a stored URL or the trimmed search text, so navigation is left to the caller.
 * Before layout, the history list is reduced to one entry per host by dedupeByHost, and each grid
 * cell is drawn by Tile. Colours come from LocalPalette.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lornerix.interweb.R
import com.lornerix.interweb.engine.InterwebSearchEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.LornerixBrowser

/**
 * The start page shown when the browser (or a fresh tab) opens: the mark,
 * a search box, a grid of visited sites (one tile per host) and the
 * user's favourites.
 */
@Composable
fun StartPage(
    incognito: Boolean,
    history: List<InterwebStore.HistoryItem>,
    favourites: List<InterwebStore.Favourite>,
    engine: InterwebSearchEngine,
    columns: Int,
    onOpen: (String) -> Unit,
) {
    val palette = LocalPalette.current
    // The query is held with remember, so it survives recomposition but starts empty again
    // whenever StartPage leaves the composition and is shown anew.
    var query by remember { mutableStateOf("") }

    // verticalScroll comes before both paddings, so the side padding and the 60dp bottom gap sit
    // inside the scrolling content and scroll with it, rather than reserving fixed space on
    // screen.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(palette.bg)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 60.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(56.dp))
        // Mark + wordmark
        if (incognito) {
            // Both marks are decorative, which is why their content descriptions are null; the
            // incognito icon is also smaller, at 52dp against 76dp.
            Icon(
                imageVector = Icons.Filled.VisibilityOff,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = palette.ink,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_mark),
                contentDescription = null,
                modifier = Modifier.size(76.dp),
                tint = palette.ink.copy(alpha = 0.9f),
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = if (incognito) "INCOGNITO" else "INTERWEB",
            color = palette.ink,
            fontSize = 25.sp,
            fontWeight = FontWeight.Light,
            letterSpacing = 5.sp,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = if (incognito) "Nothing here is saved" else "by Example Labs",
            color = palette.inkMuted,
            fontSize = 11.5.sp,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(32.dp))

        // Pill-shaped search box; Go opens the trimmed query.
        Row(
            modifier =
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(palette.surface)
                    .border(1.dp, palette.line, RoundedCornerShape(26.dp))
                    .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_quill),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = palette.inkFaint,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text area all the width left after the icon and its 12dp gap,
            // inside the 20dp side padding.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits behind the field in the same Box and shows only while the
                // query is exactly empty, so typing a single space already hides it.
                if (query.isEmpty()) {
                    Text(
                        text = "Search ${engine.label} or type a web address",
                        color = palette.inkFaint,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Go does nothing on blank input and otherwise passes the trimmed text to onOpen,
                // for example "  cats " becomes "cats"; the field itself keeps the untrimmed text.
                // Choosing between a search and an address is left to onOpen.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = palette.ink, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { if (query.isNotBlank()) onOpen(query.trim()) }),
                    singleLine = true,
                    cursorBrush = SolidColor(palette.ink),
                )
            }
        }

        // ---- Visited sites -----------------------------------------------
        val sites = remember(history) { dedupeByHost(history).take(11) }
        Spacer(Modifier.height(34.dp))
        // Grid of [columns] tiles per row, at most 700dp wide.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 700.dp)
                    .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // sites is recomputed only when history changes, and it holds at most 11 hosts in
            // history order. chunked throws unless columns is at least 1. For example, 11 sites at
            // 4 columns give rows of 4, 4 and 3.
            sites.chunked(columns).forEach { rowItems ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label falls back to the full URL when hostKey returns a blank string,
                    // the same rule dedupeByHost uses, so each tile's label is the key it was
                    // deduplicated by.
                    rowItems.forEach { site ->
                        val key = LornerixBrowser.hostKey(site.url).ifBlank { site.url }

                        // The tile shows the host's first letter.
                        val glyph = key.firstOrNull()?.toString()?.uppercase() ?: "?"
                        // A tap opens the full URL of the kept history entry, not just its host,
                        // so the tile reopens the first matching visit in the list.
                        Tile(
                            glyph = glyph,
                            label = key,
                            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                            onClick = { onOpen(site.url) },
                        )
                    }
                    // Keep cells a consistent width when a row is partial.
                    repeat(columns - rowItems.size) {
                        // With 4 columns and a row of 3 tiles, one weighted Spacer is added, so
                        // each tile still takes a quarter of the row rather than a third.
                        Spacer(Modifier.weight(1f).padding(horizontal = 6.dp))
                    }
                }
            }
        }

        // The hint appears only outside incognito; in incognito an empty grid leaves the area
        // blank.
        if (sites.isEmpty() && !incognito) {
            // A single quiet line — sites you visit become tiles here.
            Text(
                text = "Sites you visit will show up here.",
                modifier = Modifier.padding(top = 8.dp),
                color = palette.inkFaint,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
            )
        }

        // ---- Favourites ---------------------------------------------------
        // A quiet list under the grid. Hidden entirely when there are none.
        if (favourites.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 700.dp)
                        .fillMaxWidth(),
            ) {
                Text(
                    text = "FAVOURITES",
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                    color = palette.inkFaint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.2.sp,
                )
                // Only the first eight favourites, in list order, are shown. Each row is clipped
                // before clickable, so the press ripple follows the rounded corners, and padded
                // after it, so the whole 10dp margin responds to taps.
                favourites.take(8).forEach { item ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(Radii.sm))
                                .clickable { onOpen(item.url) }
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = palette.signal,
                        )
                        Spacer(Modifier.width(10.dp))
                        // A blank title falls back to the host, and in that case the host appears
                        // in both columns of the row.
                        Text(
                            text = item.title.ifBlank { LornerixBrowser.hostKey(item.url) },
                            modifier = Modifier.weight(1f),
                            color = palette.ink,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        // This host text has no weight, so it is measured first at its natural
                        // width, and the weighted title is what gets ellipsized when space runs
                        // short.
                        Text(
                            text = LornerixBrowser.hostKey(item.url),
                            color = palette.inkFaint,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/** One site tile: a glyph in a circle + the host name. */
@Composable
private fun Tile(
    glyph: String,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // The caller's modifier is applied first, so the grid's weight and 6dp horizontal padding lie
    // outside the clip, background, border and click area. This leaves a visible, untappable gap
    // between neighbouring tiles.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(Radii.lg))
                .background(palette.surface)
                .border(1.dp, palette.lineSoft, RoundedCornerShape(Radii.lg))
                .clickable(onClick = onClick)
                .padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph sits in a 34dp sunken circle. The label below is limited to one ellipsized
        // line, so a long host is cut off rather than wrapping and making this tile taller than
        // others in its row.
        Box(
            modifier =
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(palette.surfaceSunken),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = glyph,
                color = palette.inkMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(11.dp))
        Text(
            text = label,
            color = palette.ink,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** De-duplicate visits to the same host, keeping the first entry per host. */
private fun dedupeByHost(history: List<InterwebStore.HistoryItem>): List<InterwebStore.HistoryItem> {
    // seen records every key already kept; HashSet.add returns false for a repeat, so one call
    // both tests and records the key.
    val seen = HashSet<String>()
    val out = ArrayList<InterwebStore.HistoryItem>()
    for (item in history) {
        // The full URL serves as the key when hostKey returns a blank string, so hostless entries
        // are still kept, one per distinct URL.
        val key = LornerixBrowser.hostKey(item.url).ifBlank { item.url }
        // Entries whose key is blank are dropped. Example: if hostKey maps both a.com/x and
        // a.com/y to a.com, and b.com/ maps to another key, then [a.com/x, b.com/, a.com/y] yields
        // [a.com/x, b.com/]. The earlier entry always wins, and first-appearance order is kept.
        if (key.isNotBlank() && seen.add(key)) out.add(item)
    }
    return out
}
