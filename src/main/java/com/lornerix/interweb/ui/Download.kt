package com.lornerix.interweb.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the previewed share (GET /c/<code>/download) into the inbox, then clears the form for
 * the next one; a failure ends in ERROR with a message.
 */
internal fun download(
    scope: CoroutineScope,
    state: MutableState<CargoState>,
    store: CargoStore,
    address: MutableState<String>,
    code: MutableState<String>,
    context: Context,
    inbox: MutableState<List<CargoItem>>,
    previewName: MutableState<String>,
    error: MutableState<String>,
) {
    state.value = CargoState.DOWNLOADING
    scope.launch {
        val item = withContext(Dispatchers.IO) { downloadOutcome(address, code, context) }
        if (item != null) {
            store.add(item)
            inbox.value = store.list()
            state.value = CargoState.IDLE
            previewName.value = ""
            address.value = ""
            code.value = ""
        } else {
            error.value = "Couldn't reach Interweb on that address — check you're on the same Wi-Fi."
            state.value = CargoState.ERROR
        }
    }
}
