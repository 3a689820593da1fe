package com.lornerix.interweb.ui

/**
 * Callback that runs [download] with the sheet's scope, store, context and state holders.
 */
internal class DownloadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.MutableState<CargoState>,
    private val store: CargoStore,
    private val address: androidx.compose.runtime.MutableState<String>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val context: android.content.Context,
    private val inbox: androidx.compose.runtime.MutableState<List<CargoItem>>,
    private val previewName: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Passes the holders themselves, so download sees values current at click time and can write
     * into state, inbox and error.
     */
    override fun invoke() = download(scope, state, store, address, code, context, inbox, previewName, error)
}
