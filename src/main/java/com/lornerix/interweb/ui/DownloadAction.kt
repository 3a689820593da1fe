/*
 * Packs the sheet's coroutine scope, cargo store, context and mutable state holders into a
 * no-argument callback, so a button can start a download without holding these values itself.
 */
package com.lornerix.interweb.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that runs [download] with the sheet's scope, store, context and state holders.
 */
internal class DownloadAction(
    private val scope: CoroutineScope,
    private val state: MutableState<CargoState>,
    private val store: CargoStore,
    private val address: MutableState<String>,
    private val code: MutableState<String>,
    private val context: Context,
    private val inbox: MutableState<List<CargoItem>>,
    private val previewName: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards the same holders, so the current address and code values are read at
     * click time, not at construction.
     */
    override fun invoke() = download(scope, state, store, address, code, context, inbox, previewName, error)
}
