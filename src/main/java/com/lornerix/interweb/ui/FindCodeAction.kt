/*
 * Packs the sheet's scope and state holders into a no-argument callback that starts findCode, so
 * the UI passes one object instead of eight values.
 */
package com.lornerix.interweb.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that runs [findCode] with the sheet's scope and state holders.
 */
internal class FindCodeAction(
    private val scope: CoroutineScope,
    private val address: MutableState<String>,
    private val code: MutableState<String>,
    private val state: MutableState<CargoState>,
    private val error: MutableState<String>,
    private val previewName: MutableState<String>,
    private val previewSize: MutableState<Long>,
    private val previewType: MutableState<String>,
) : () -> Unit {
    /**
     * The arguments are passed in a different order than the fields are declared, matching
     * findCode's parameter order.
     */
    override fun invoke() = findCode(scope, address, code, state, error, previewName, previewSize, previewType)
}
