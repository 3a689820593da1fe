/*
 * Shows a full-screen consent gate: a scrollable block of branding and terms text sits above a
 * tappable accept button, inside a column capped at 520dp wide. Colours come from the palette in
 * LocalPalette, so the screen follows whichever palette is provided above it. Its only output is
 * the onAccept callback, which fires on every tap. It keeps no state apart from the scroll
 * position, so recording acceptance and hiding the gate are left to the caller.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lornerix.interweb.R

@Composable
fun TermsGate(onAccept: () -> Unit) {
    // Read during composition, so a newly provided palette recomposes this screen with the new
    // colours.
    val p = LocalPalette.current
    // On screens wider than 520dp the capped column sits centred, with the background filling both
    // sides.
    Box(Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.Center) {
        // widthIn comes before fillMaxSize so that filling stops at 520dp. The inset paddings come
        // before the 28dp side padding, which keeps content clear of the status and navigation
        // bars.
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            // The terms scroll inside the weighted column when they don't fit;
            // the accept button stays at the bottom below them.
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives this column all the height left after the button is measured. It
            // comes before verticalScroll so that the scroll area has a bounded height while its
            // content may grow past it.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The top gap is inside the scrolling column, so it scrolls away with the text
                // instead of staying pinned.
                Spacer(Modifier.height(64.dp))
                // A null content description marks the mark as decorative for accessibility.
                Icon(
                    painterResource(R.drawable.ic_mark), null,
                    Modifier.size(72.dp),
                    tint = p.ink.copy(alpha = 0.9f),
                )
                Spacer(Modifier.height(18.dp))
                Text("INTERWEB", color = p.ink, fontSize = 23.sp, fontWeight = FontWeight.Light, letterSpacing = 5.sp)
                Spacer(Modifier.height(7.dp))
                Text("by Example Labs", color = p.inkMuted, fontSize = 11.5.sp, letterSpacing = 0.4.sp)
                Spacer(Modifier.height(34.dp))
                Text(
                    text =
                        "© Example Labs (Company No. 00000000). All rights reserved.\n\n" +
                        "This software and its source code are proprietary and confidential. Unauthorised " +
                        "copying, modification, distribution, reverse engineering or decompilation is prohibited.\n\n" +
                        "Interweb runs entirely on this device. Pages are rendered locally; Example Labs does not " +
                        "operate a server in the browsing path and does not see the pages you open. History, " +
                        "favourites and settings are stored only on this device, and the Shield's blocklist " +
                        "ships inside the app rather than being fetched from anyone.\n\n" +
                        "By continuing you accept these terms.",
                    color = p.inkMuted, fontSize = 12.5.sp, textAlign = TextAlign.Start, lineHeight = 19.sp,
                )
                // Keeps a gap between the end of the text and the button when scrolled to the
                // bottom.
                Spacer(Modifier.height(28.dp))
            }
            // The 22dp bottom padding comes before clip, so it acts as a margin outside the
            // rounded shape. Clip precedes background and clickable, so both the fill and the
            // touch ripple are rounded. The 15dp padding after clickable is part of the tap
            // target.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 22.dp)
                    .clip(RoundedCornerShape(Radii.lg))
                    .background(p.signal)
                    .clickable(onClick = onAccept)
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Agree & Continue", color = p.onSignal, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
