package com.lornerix.interweb.engine

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID

// Read Aloud: Android's TextToSpeech driving sentence-chunked playback. Pause
// stops the current sentence and resume speaks it again from its start.
// Voice/pitch/rate persist in the store.

class ReadAloud(context: Context, private val store: InterwebStore) {
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var ready = false

    private var chunks: List<String> = emptyList()
    private var chunkIndex = 0

    var state by mutableStateOf(ReadAloudState.IDLE)
        private set

    // 0f..1f through the current article.
    var progress by mutableFloatStateOf(0f)
        private set

    var availableVoices by mutableStateOf<List<Voice>>(emptyList())
        private set

    /**
     * Runs onReady right away once the engine is up. Otherwise it builds the engine and runs
     * onReady only if init reports SUCCESS. On failure, ready stays false and the request is
     * dropped. An engine still starting, or one that failed to, is shut down before the next.
     */
    private fun ensureInit(onReady: () -> Unit) {
        if (ready) { onReady(); return }
        tts?.shutdown()
        tts = TextToSpeech(appContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                applySavedVoiceAndRate()
                loadVoices()
                onReady()
            }
        }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            // Runs on the engine's thread: it holds the same lock as pause, resume and stop.
            override fun onDone(utteranceId: String?) = synchronized(this@ReadAloud) {
                // Voice-preview utterances share the engine; don't let one
                // advance the read-aloud chunk index.
                if (utteranceId == PREVIEW_UTTERANCE_ID) {
                    endPreview()
                    return@synchronized
                }
                // Advances before computing progress, so with 4 chunks the first onDone gives 1/4
                // = 0.25.
                chunkIndex += 1
                progress = if (chunks.isEmpty()) 0f
                else (chunkIndex.toFloat() / chunks.size).coerceIn(0f, 1f)
                // Only SPEAKING chains to the next chunk, so a paused or stopped session never
                // restarts itself here.
                if (state == ReadAloudState.SPEAKING) speakNextChunk()
            }
            // A preview flushed by another preview, by reading or by stop ends here, not in onDone.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                if (utteranceId == PREVIEW_UTTERANCE_ID) endPreview()
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                if (utteranceId == PREVIEW_UTTERANCE_ID) endPreview() else stop()
            }
        })
    }

    private fun loadVoices() {
        // Only offline voices matching the default locale's language are offered, sorted by name.
        val locale = Locale.getDefault().language
        availableVoices = tts?.voices
            ?.filter { it.locale.language == locale && !it.isNetworkConnectionRequired }
            ?.sortedBy { it.name }
            .orEmpty()
    }

    // Starts the engine if it is not up yet and lists its voices, so a voice can be picked before
    // anything has been read aloud.
    fun refreshVoices() = ensureInit { loadVoices() }

    private fun applySavedVoiceAndRate() {
        val engine = tts ?: return
        engine.setPitch(store.ttsPitch)
        engine.setSpeechRate(store.ttsRate)
        val saved = store.ttsVoiceName
        // A blank or no-longer-installed saved name leaves the engine's default voice.
        if (saved.isNotBlank()) {
            engine.voices?.firstOrNull { it.name == saved }?.let { engine.voice = it }
        }
    }

    /**
     * Splits after . ! ? or a newline that is followed by whitespace, keeping the mark with its
     * sentence: "Hi. Bye!" gives ["Hi.", "Bye!"]. A 950-char sentence becomes pieces of 400, 400
     * and 150.
     */
    private fun chunk(text: String): List<String> =
        text.split(Regex("(?<=[.!?\\n])\\s+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .flatMap { sentence ->
                // Sentences longer than 400 chars are split into 400-char pieces.
                if (sentence.length > 400) sentence.chunked(400) else listOf(sentence)
            }

    fun speak(text: String) = ensureInit {
        chunks = chunk(text)
        chunkIndex = 0
        progress = 0f
        state = ReadAloudState.SPEAKING
        speakNextChunk()
    }

    private fun speakNextChunk() {
        val engine = tts ?: return
        // Past the last chunk the session ends and resets through stop().
        if (chunkIndex >= chunks.size) { stop(); return }
        // A preview still playing is flushed below, so its voice gives way to the reading voice now.
        endPreview()
        val id = UUID.randomUUID().toString()
        val params = Bundle()
        // QUEUE_FLUSH drops anything still queued, including a preview. The random id can never
        // equal PREVIEW_UTTERANCE_ID.
        engine.speak(chunks[chunkIndex], TextToSpeech.QUEUE_FLUSH, params, id)
    }

    @Synchronized
    fun pause() {
        tts?.stop()
        state = ReadAloudState.PAUSED
    }

    @Synchronized
    fun resume() {
        // Nothing loaded (never started, or after stop) makes resume a no-op. Otherwise it
        // re-speaks chunkIndex from its start.
        if (chunks.isEmpty()) return
        state = ReadAloudState.SPEAKING
        speakNextChunk()
    }

    @Synchronized
    fun stop() {
        tts?.stop()
        state = ReadAloudState.IDLE
        chunks = emptyList()
        chunkIndex = 0
        progress = 0f
    }

    /**
     * Before init, tts is null and only the store changes. applySavedVoiceAndRate picks it up on
     * init.
     */
    fun setVoice(voice: Voice) {
        tts?.voice = voice
        // A preview playing now must not put the old voice back when it ends.
        voiceBeforePreview = null
        store.ttsVoiceName = voice.name
    }

    fun setPitch(pitch: Float) {
        tts?.setPitch(pitch)
        store.ttsPitch = pitch
    }

    fun setRate(rate: Float) {
        tts?.setSpeechRate(rate)
        store.ttsRate = rate
    }

    // Previews play through the same TTS engine; they use their own utterance id
    // so they never trip the read-aloud chunk/progress machinery, and the prior
    // voice is restored once the preview ends.
    private var voiceBeforePreview: Voice? = null

    // Puts back the voice a preview replaced; later calls find nothing to put back.
    @Synchronized
    private fun endPreview() {
        voiceBeforePreview?.let { tts?.voice = it }
        voiceBeforePreview = null
    }

    fun previewVoice(voice: Voice, sample: String) = ensureInit {
        val engine = tts ?: return@ensureInit
        // onDone/onError/onStop put this voice back when the preview ends; a preview that cuts
        // another short keeps the voice from before the first.
        voiceBeforePreview = voiceBeforePreview ?: engine.voice
        engine.voice = voice
        // The sample flushes the sentence being read, so reading pauses and resume says it again.
        if (state == ReadAloudState.SPEAKING) state = ReadAloudState.PAUSED
        engine.speak(sample, TextToSpeech.QUEUE_FLUSH, null, PREVIEW_UTTERANCE_ID)
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        // Clearing ready makes the next speak or preview build a new engine.
        ready = false
    }

    companion object {
        private const val PREVIEW_UTTERANCE_ID = "voice-preview"
    }
}
