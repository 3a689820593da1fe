/*
 * Wraps a close callback and one tab as a no-argument action that calls onClose(tab).
 */
package com.lornerix.interweb.ui

import com.lornerix.interweb.engine.InterwebTab

internal class TabCloseAction(
    private val onClose: (InterwebTab) -> Unit,
    private val tab: InterwebTab,
) : () -> Unit {
    override fun invoke() = onClose(tab)
}
