/*
 * Wraps a select callback and one tab as a no-argument action that calls onSelect(tab).
 */
package com.lornerix.interweb.ui

import com.lornerix.interweb.engine.InterwebTab

internal class TabSelectAction(
    private val onSelect: (InterwebTab) -> Unit,
    private val tab: InterwebTab,
) : () -> Unit {
    override fun invoke() = onSelect(tab)
}
