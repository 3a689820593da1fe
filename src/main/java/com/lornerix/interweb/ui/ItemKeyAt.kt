/*
 * Maps a list index to the key of the item stored there.
 */
package com.lornerix.interweb.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
