package com.lornerix.interweb.ui

/**
 * Callback that runs [findCode] with the sheet's scope and state holders.
 */
internal class FindCodeAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val address: androidx.compose.runtime.MutableState<String>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val state: androidx.compose.runtime.MutableState<CargoState>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val previewName: androidx.compose.runtime.MutableState<String>,
    private val previewSize: androidx.compose.runtime.MutableState<Long>,
    private val previewType: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state holders rather than their values, so findCode reads the address and code
     * current when the callback fires and can update the other holders.
     */
    override fun invoke() = findCode(scope, address, code, state, error, previewName, previewSize, previewType)
}
