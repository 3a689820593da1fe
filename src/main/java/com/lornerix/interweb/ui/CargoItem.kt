/*
 * Describes one received item; its file path, text and mime may be null.
 */
package com.lornerix.interweb.ui

/**
 * As a data class, equality compares all eight fields.
 */
internal data class CargoItem(
    val id: String,
    val type: String,
    val name: String,
    val size: Long,
    val localFilePath: String?,
    val text: String?,
    val mime: String?,
    val receivedAt: Long
)
