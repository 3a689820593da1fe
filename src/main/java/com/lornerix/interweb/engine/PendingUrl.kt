package com.lornerix.interweb.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A URL waiting to be opened, held in observable Compose state. */
object PendingUrl {
    /**
     * Null means no URL is waiting; Compose readers recompose on change.
     */
    var value by mutableStateOf<String?>(null)
}
