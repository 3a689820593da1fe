/*
 * Draws the compact playback bar and the voice settings sheet, both reading their state from a
 * ReadAloud and sending user actions straight back to it. The bar recomposes from the reader's
 * state and progress and stays hidden while the reader is idle. The sheet seeds its sliders and
 * selected voice from InterwebStore once when it opens, then keeps local copies in step with every
 * call it makes to the reader. Voice rows are labelled by voiceLabel, which builds a readable name
 * from the raw engine name.
 */
package com.lornerix.interweb.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.ReadAloud
import com.lornerix.interweb.engine.ReadAloudState

// Persistent "now reading" strip and the voice settings sheet, both driven by a ReadAloud.

@Composable
fun ReadAloudBar(readAloud: ReadAloud) {
    // Returning before any layout means an idle reader leaves no empty strip or gap in the parent.
    if (readAloud.state == ReadAloudState.IDLE) return
    val p = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.surfaceSolid),
    ) {
        // Progress is passed as a lambda, so it is read on each draw, and the transparent track
        // leaves only the filled part visible on the surface colour.
        LinearProgressIndicator(
            progress = { readAloud.progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp),
            color = p.signal,
            trackColor = Color.Transparent,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.VolumeUp, null,
                Modifier.size(16.dp),
                tint = p.signal,
            )
            Spacer(Modifier.width(10.dp))
            // IDLE has already returned, so every state other than SPEAKING is shown as Paused.
            Text(
                text = if (readAloud.state == ReadAloudState.SPEAKING) "Reading aloud…" else "Paused",
                modifier = Modifier.weight(1f),
                color = p.ink,
                fontSize = 12.5.sp,
            )
            // Play/pause toggle + stop.
            if (readAloud.state == ReadAloudState.SPEAKING) {
                IconButton(onClick = { readAloud.pause() }) {
                    Icon(Icons.Filled.Pause, "Pause", Modifier.size(18.dp), tint = p.ink)
                }
            } else {
                IconButton(onClick = { readAloud.resume() }) {
                    Icon(Icons.Filled.PlayArrow, "Resume", Modifier.size(18.dp), tint = p.ink)
                }
            }
            // The Close icon means stop.
            IconButton(onClick = { readAloud.stop() }) {
                Icon(Icons.Filled.Close, "Stop", Modifier.size(18.dp), tint = p.inkFaint)
            }
        }
    }
}

@Composable
fun VoiceSettingsSheet(readAloud: ReadAloud, onDismiss: () -> Unit) {
    SheetScaffold(onDismiss) {
        SheetTitle("Voice settings")
        VoiceSettingsBody(readAloud)
    }
}

@Composable
private fun VoiceSettingsBody(readAloud: ReadAloud) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // remember keeps one store lookup for as long as the sheet stays in composition instead of
    // repeating it on each recomposition.
    val store = remember { InterwebStore.getInstance(context) }
    // These values are read from the store only once when the sheet opens, and afterwards the
    // local state alone sets each slider's position.
    var pitch by remember { mutableFloatStateOf(store.ttsPitch) }
    var rate by remember { mutableFloatStateOf(store.ttsRate) }

    // This holds a name, not a voice object, so rows are matched by name and no row is checked if
    // the stored name is not among the listed voices.
    var selectedVoiceName by remember { mutableStateOf(store.ttsVoiceName) }
    // The engine lists its voices only once it is up, so opening the sheet starts it.
    LaunchedEffect(Unit) { readAloud.refreshVoices() }

    Column(Modifier.padding(horizontal = 20.dp)) {
        SectionLabel("SPEECH RATE")
        // Each drag step updates the local value and calls setRate at once, so speech rate changes
        // while the slider is still being dragged.
        Slider(
            value = rate,
            onValueChange = { rate = it; readAloud.setRate(it) },
            valueRange = 0.5f..2.0f,
        )

        SectionLabel("PITCH")
        Slider(
            value = pitch,
            onValueChange = { pitch = it; readAloud.setPitch(it) },
            valueRange = 0.5f..2.0f,
        )

        SectionLabel("VOICE")
        // The list below is still composed when this message shows, but it draws no rows.
        if (readAloud.availableVoices.isEmpty()) {
            Text(
                "No extra voices installed for this language — using the device default.",
                color = p.inkFaint, fontSize = 12.sp,
            )
        }

        // The height cap makes a long voice list scroll inside the sheet, so the sheet does not
        // grow past the screen.
        LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
            // Voice names are used as item keys, so each name must be unique, because LazyColumn
            // rejects duplicate keys.
            items(readAloud.availableVoices, key = { it.name }) { voice ->
                val label = voiceLabel(voice.name)
                val isSel = voice.name == selectedVoiceName
                // The clip comes before clickable and background, so both the press ripple and the
                // selected highlight take the rounded 12dp shape.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // setVoice applies the voice and stores it, so the choice outlives the sheet.
                            selectedVoiceName = voice.name
                            readAloud.setVoice(voice)
                        }
                        .background(if (isSel) p.signalSoft else Color.Transparent)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = p.ink,
                        fontSize = 13.sp,
                    )
                    // Test only plays the sample in this voice and leaves selectedVoiceName and
                    // the stored choice unchanged.
                    TextButton(
                        onClick = { readAloud.previewVoice(voice, VOICE_SAMPLE) },
                        content = ComposableSingletonsReadAloudUi.testLabel,
                    )
                    if (isSel) {
                        Icon(
                            Icons.Filled.Check, null,
                            Modifier.size(18.dp),
                            tint = p.signal,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

// What a voice's Test button reads.
private const val VOICE_SAMPLE = "This is how pages will sound in this voice."

// Turns a TTS voice name into a readable label, with a gender hint where the name carries one.
private fun voiceLabel(name: String): String {
    // Matching runs on a lowercased copy, so "FEMALE" and "Female" both count, while the label is
    // built from the original name.
    val lowerName = name.lowercase()
    val genderHint = when {
        // Female must be checked first because "female" contains "male". Example:
        // "en-us-x-sfg#female_1-local" gets " (Female)", not " (Male)".
        lowerName.contains("female") -> " (Female)"
        lowerName.contains("male") -> " (Male)"
        else -> ""
    }
    // Continuing the example, the name is cut to "en-us-x-sfg", becomes "en us x sfg" after the
    // dashes are replaced, and ends as "En us x sfg (Female)".
    val base = name
        .substringBefore('#')      // drop any "#..." suffix
        .replace('-', ' ')
        .replace('_', ' ')
        .trim()
    // fallback: show the raw name so it's still distinct
    if (base.isBlank()) return name
    // A name such as "#female" leaves a blank base, so the raw name is returned without any gender
    // hint.
    return base.replaceFirstChar { it.uppercase() } + genderHint
}
