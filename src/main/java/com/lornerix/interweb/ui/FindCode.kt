package com.lornerix.interweb.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks the code up on the sender (GET /c/<code>) and fills the preview. Does nothing until both
 * fields have text; a failed lookup ends in ERROR with a message.
 */
internal fun findCode(
    scope: CoroutineScope,
    address: MutableState<String>,
    code: MutableState<String>,
    state: MutableState<CargoState>,
    error: MutableState<String>,
    previewName: MutableState<String>,
    previewSize: MutableState<Long>,
    previewType: MutableState<String>,
) {
    if (address.value.isBlank() || code.value.isBlank()) return
    state.value = CargoState.LOADING
    error.value = ""
    scope.launch {
        val meta = withContext(Dispatchers.IO) { fetchCargoJson(address, code) }
        if (meta != null) {
            previewName.value = meta.optString("name")
            previewSize.value = meta.optLong("size", 0)
            previewType.value = meta.optString("type", "file")
            state.value = CargoState.PREVIEWED
        } else {
            error.value = "Couldn't find that — check the address and code match what's on Interweb."
            state.value = CargoState.ERROR
        }
    }
}
