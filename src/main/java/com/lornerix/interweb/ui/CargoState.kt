/*
 * Lifecycle stages of a cargo transfer, from idle to error.
 */
package com.lornerix.interweb.ui

internal enum class CargoState { IDLE, LOADING, PREVIEWED, DOWNLOADING, ERROR }
