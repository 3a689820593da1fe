package com.lornerix.interweb.engine

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A single browser tab and its observable page state; the WebView is attached separately. */
class InterwebTab(val id: String, val incognito: Boolean, initialUrl: String) {
    var webView: WebView? = null
        internal set
    /**
     * Volatile so a write from one thread is seen by reads on other threads without a lock.
     */
    @Volatile var pageHost: String? = null
        internal set
    internal var savedState: Bundle? = null

    var url by mutableStateOf(initialUrl)
    var title by mutableStateOf("")
    var favicon by mutableStateOf<Bitmap?>(null)
    var progress by mutableFloatStateOf(0f)
    var isLoading by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    var canGoForward by mutableStateOf(false)
    var desktopMode by mutableStateOf(false)

    // URL still to be loaded; blank URLs and start pages need no navigation.
    internal var pendingUrl: String? =
        initialUrl.takeIf { it.isNotBlank() && !LornerixBrowser.isStartPage(it) }

    val isStartPage: Boolean get() = LornerixBrowser.isStartPage(url)
    /**
     * Falls back from title to host key to "New tab", so it is never blank; start pages always
     * show "New tab".
     */
    val displayTitle: String
        get() = if (isStartPage) "New tab"
                else title.ifBlank { LornerixBrowser.hostKey(url).ifBlank { "New tab" } }
}
