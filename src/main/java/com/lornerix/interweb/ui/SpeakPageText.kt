package com.lornerix.interweb.ui

import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebTab
import com.lornerix.interweb.engine.ReadAloud

/**
 * Extracts the page's readable text via the [engine] and speaks it through [readAloud].
 * No-ops if extraction yields nothing or only blank text.
 */
suspend fun speakPageText(engine: InterwebEngine, tab: InterwebTab, readAloud: ReadAloud) {
    // A null extraction result ends here, and only the second component (the text) is used.
    val (_, text) = engine.extractPageText(tab) ?: return
    // Whitespace-only text is skipped so nothing silent is queued for speech.
    if (text.isBlank()) return
    readAloud.speak(text)
}
