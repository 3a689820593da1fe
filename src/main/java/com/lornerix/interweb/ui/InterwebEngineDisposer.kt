package com.lornerix.interweb.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lornerix.interweb.engine.InterwebEngine

/** Detaches everything from the engine when the host Composable leaves composition. */
class InterwebEngineDisposer(private val engine: InterwebEngine) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        engine.detachAll()
    }
}
