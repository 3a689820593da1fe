/*
 * Keeps a list of browser tabs, each backed by a WebView that is built only when needed, and
 * exposes Compose state (tabs, active index, fullscreen view, find results, shield tick) for a UI
 * to observe. The UI calls webViewFor to get or build a tab's WebView. configure then attaches a
 * WebViewClient and WebChromeClient per tab, which write progress, title, URL and back/forward
 * flags into that tab, ask the Shield whether each request is blocked, and pass downloads, long
 * presses, file choosers and permission prompts to callbacks the host sets. Navigation calls act
 * on the active tab and queue the URL in pendingUrl while no WebView exists. Non-incognito tab
 * URLs are saved to the store and restored on start, and detachAll keeps each WebView's state in a
 * Bundle for a later webViewFor.
 */
package com.lornerix.interweb.engine

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat

import com.lornerix.interweb.BuildConfig

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Only the application context is kept here, while each WebView is built with the context passed
 * to webViewFor; getInstance hands out one shared engine.
 */
class InterwebEngine(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The store supplies the homepage, search template, desktop default, third-party cookie
     * setting, saved tabs and history.
     */
    private val store = InterwebStore.getInstance(appContext)
    /**
     * WebView callbacks such as shouldInterceptRequest and JavaScript interface calls arrive off
     * the main thread, so their UI-state work is posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    val shield = Shield(store)

    /**
     * Bumped when a page starts and after each blocked request, so composables reading it
     * recompose and read the Shield counts again; only this module can advance it.
     */
    private var _shieldTick by mutableIntStateOf(0)
    var shieldTick: Int
        get() = _shieldTick
        internal set(value) { _shieldTick = value }

    private val _tabs = mutableStateListOf<InterwebTab>()
    val tabs: SnapshotStateList<InterwebTab> get() = _tabs

    /**
     * Keyed by tab id, each list holds deferreds that complete on that tab's next onPageFinished;
     * every access synchronizes on the map itself.
     */
    private val loadWaiters = HashMap<String, MutableList<CompletableDeferred<Unit>>>()

    /**
     * Register before starting the navigation: a finish that happens before registration is
     * missed, and the waiter then waits for the following finish or times out.
     */
    fun registerLoadWaiter(tab: InterwebTab): CompletableDeferred<Unit> {
        val deferred = CompletableDeferred<Unit>()
        synchronized(loadWaiters) {
            loadWaiters.getOrPut(tab.id) { mutableListOf() }.add(deferred)
        }
        return deferred
    }

    /**
     * True if the page finished within timeoutMs, false on timeout; a timed-out deferred stays in
     * the map until that tab's next finish removes it.
     */
    suspend fun awaitLoadWaiter(deferred: CompletableDeferred<Unit>, timeoutMs: Long = 30_000): Boolean =
        withTimeoutOrNull(timeoutMs) { deferred.await() } != null

    /**
     * The whole list is taken out under the lock and completed outside it, so each waiter fires
     * once and an unknown tab id does nothing.
     */
    internal fun resolveLoadWaiters(tabId: String) {
        val waiters = synchronized(loadWaiters) { loadWaiters.remove(tabId) } ?: return
        waiters.forEach { it.complete(Unit) }
    }
    private var _activeIndex by mutableIntStateOf(0)
    val activeIndex: Int get() = _activeIndex
    /**
     * Null only when the index is outside the list, for example while it is empty.
     */
    val active: InterwebTab? get() = _tabs.getOrNull(_activeIndex)

    /**
     * Holds the page's fullscreen view from onShowCustomView, or null when nothing is fullscreen.
     */
    private var _customView by mutableStateOf<View?>(null)
    var customView: View?
        get() = _customView
        internal set(value) { _customView = value }

    internal var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Holds the page's pending file-chooser callback until onFileChooserResult answers it.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Host hooks: a null file-chooser hook makes onShowFileChooser return false, and a null
     * permission hook makes askAndroidFor answer false unless everything is already granted.
     */
    var onRequestFileChooser: ((Intent) -> Unit)? = null
    var onRequestPermissions: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null
    // Asks the user whether this site (origin) may use what it asked for (camera, location...).
    var onSitePermission: ((String, String, (Boolean) -> Unit) -> Unit)? = null
    var onLongPress: ((LongPressTarget) -> Unit)? = null
    var onPdfRequested: ((String) -> Unit)? = null

    /**
     * findMatchIndex is 1-based for display and 0 when there are no matches; both counts are
     * written only by the find listener or by clearing.
     */
    var findQuery by mutableStateOf("")
    var findMatchCount by mutableIntStateOf(0)
        private set
    var findMatchIndex by mutableIntStateOf(0)
        private set

    /**
     * A null url falls back to the store homepage, the desktop flag starts from the store default,
     * and select = false leaves the active index unchanged.
     */
    fun newTab(url: String? = null, incognito: Boolean = false, select: Boolean = true): InterwebTab {
        val tab = InterwebTab(
            id = newId(),
            incognito = incognito,
            initialUrl = url ?: store.homepage
        )
        tab.desktopMode = store.desktopMode
        _tabs.add(tab)
        if (select) _activeIndex = _tabs.lastIndex
        return tab
    }

    /**
     * Out-of-range indices are ignored; switching tabs clears any find session.
     */
    fun select(index: Int) {
        if (index in _tabs.indices) {
            _activeIndex = index
            clearFind()
        }
    }

    fun select(tab: InterwebTab) {
        val index = _tabs.indexOf(tab)
        if (index >= 0) select(index)
    }

    /**
     * Example: tabs [A, B, C] with C active at 2; closing A at index 0 moves the index to 1, so C
     * stays active.
     */
    fun closeTab(tab: InterwebTab) {
        val index = _tabs.indexOf(tab)
        if (index < 0) return
        destroyTab(tab)
        _tabs.removeAt(index)
        if (index < _activeIndex) _activeIndex--
        if (_tabs.isEmpty()) {
            // Closing the last tab always leaves a fresh homepage tab in its place.
            newTab()
        } else {
            // Covers closing the active last tab: with [A, B] and B active at 1, closing B leaves
            // 1, which is coerced to 0.
            _activeIndex = _activeIndex.coerceIn(0, _tabs.lastIndex)
        }
        // Session cookies are wiped only when the last incognito tab goes.
        if (tab.incognito && _tabs.none { it.incognito }) wipePrivateSession()
        persistTabs()
    }

    fun closeAll(incognitoOnly: Boolean = false) {
        val doomed = _tabs.filter { !incognitoOnly || it.incognito }
        doomed.forEach { destroyTab(it) }
        // Counted before removal, because indexOf returns -1 afterwards. Example: [A*, B, C*] with
        // C active at 2 and only incognito (*) tabs doomed; only A sits before the active index,
        // so the index becomes 1, then [B] coerces it to 0.
        _activeIndex -= doomed.count { _tabs.indexOf(it) < _activeIndex }
        _tabs.removeAll(doomed)
        if (_tabs.isEmpty()) newTab()
        _activeIndex = _activeIndex.coerceIn(0, _tabs.lastIndex)
        // Closing incognito tabs always wipes session cookies; a full close wipes them only when
        // no incognito tab is left.
        if (incognitoOnly) wipePrivateSession() else if (_tabs.none { it.incognito }) wipePrivateSession()
        persistTabs()
    }

    /**
     * The view is taken out of its parent and unloaded to about:blank before destroy; clearing
     * tab.webView makes webViewFor build a new one next time.
     */
    private fun destroyTab(tab: InterwebTab) {
        tab.webView?.let { web ->
            (web.parent as? ViewGroup)?.removeView(web)
            web.stopLoading()
            web.loadUrl("about:blank")
            web.removeAllViews()
            web.destroy()
        }
        tab.webView = null
    }

    /**
     * Tears down every tab without saving their URLs, then leaves the list empty.
     */
    fun destroy() {
        exitFullscreen()
        _tabs.forEach { destroyTab(it) }
        _tabs.clear()
    }

    /**
     * Keeps the tabs but frees their WebViews; tabs with no WebView are skipped and keep any
     * savedState they already hold.
     */
    fun detachAll() {
        exitFullscreen()
        persistTabs()
        _tabs.forEach { tab ->
            val web = tab.webView ?: return@forEach
            // If saveState throws, the tab keeps an empty Bundle.
            tab.savedState = Bundle().also { runCatching { web.saveState(it) } }
            destroyTab(tab)
        }
    }

    fun persistTabs() {
        // Only non-incognito tabs with a non-blank URL are saved, in tab order.
        store.saveTabs(_tabs.filter { !it.incognito }.map { it.url }.filter { it.isNotBlank() })
    }

    fun restore() {
        // Runs only on an empty list; saved tabs are added unselected and the first one is then
        // made active.
        if (_tabs.isNotEmpty()) return
        val saved = store.savedTabs()
        if (saved.isEmpty()) newTab() else {
            saved.forEach { newTab(url = it, select = false) }
            _activeIndex = 0
        }
    }

    fun load(raw: String, tab: InterwebTab? = active) {
        // The raw text is normalized with the store's search template; a blank result is dropped.
        val target = LornerixBrowser.normalize(raw, store.searchEngine.template)
        if (target.isBlank()) return
        // With no tab given and none active, a new tab is opened for the target.
        val t = tab ?: newTab(target)
        t.url = target
        // Start pages never reach the WebView: the tab's URL changes and its loading state is
        // cleared.
        if (LornerixBrowser.isStartPage(target)) {
            t.pendingUrl = null
            t.isLoading = false
            t.progress = 0f
            return
        }
        val web = t.webView
        // Without a WebView the URL waits in pendingUrl until webViewFor builds one.
        if (web == null) t.pendingUrl = target else web.loadUrl(target)
    }

    val canGoBack: Boolean
        get() {
            val t = active ?: return false
            val web = t.webView ?: return false
            // On the start page the WebView still holds the last real page, so "back" means
            // returning to it; otherwise the flag kept by the client callbacks is used.
            return if (t.isStartPage) !web.url.isNullOrBlank() && web.url != "about:blank" else t.canGoBack
        }

    fun goBack(): Boolean {
        val t = active ?: return false
        val web = t.webView ?: return false
        // Going back from the start page only sets the tab's URL to the page the WebView still
        // shows; the WebView itself does not navigate.
        if (t.isStartPage) {
            val resumed = web.url
            if (!resumed.isNullOrBlank() && resumed != "about:blank") {
                t.url = resumed
                return true
            }
            return false
        }
        return if (web.canGoBack()) { web.goBack(); true } else false
    }

    fun goForward() { active?.webView?.let { if (it.canGoForward()) it.goForward() } }

    fun reload() {
        val t = active ?: return
        if (t.isStartPage) return
        val web = t.webView ?: return load(t.url, t)
        // While loading this acts as stop; without a WebView it becomes a load that queues
        // pendingUrl.
        if (t.isLoading) web.stopLoading() else web.reload()
    }

    fun goHome() { load(store.homepage) }

    /**
     * Returns the page title and up to 20000 characters of body text, or null when there is no
     * WebView or the result does not parse.
     */
    suspend fun extractPageText(tab: InterwebTab): Pair<String, String>? {
        val web = tab.webView ?: return null
        val script = """
            (function(){
              try { return JSON.stringify({title: document.title, text: (document.body ? document.body.innerText : '').slice(0, 20000)}); }
              catch (e) { return JSON.stringify({title:'', text:''}); }
            })();
        """.trimIndent()
        // evaluateJavascript is called on the main thread, and the coroutine resumes from its
        // result callback.
        val raw = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<String?> { cont ->
                web.evaluateJavascript(script) { value ->
                    val json = runCatching { JSONTokener(value).nextValue() as? String }.getOrNull() ?: value
                    cont.resume(json)
                }
            }
        }
        // The return inside runCatching leaves the whole function with null when no value came
        // back.
        val parsed = runCatching { JSONObject(raw ?: return null) }.getOrNull() ?: return null
        return parsed.optString("title") to parsed.optString("text")
    }

    /**
     * The new user agent only takes effect for requests after it is set, so the page is reloaded.
     */
    fun setDesktopMode(tab: InterwebTab, desktop: Boolean) {
        tab.desktopMode = desktop
        val web = tab.webView ?: return
        applyUserAgent(web, desktop)
        web.reload()
    }

    /**
     * Both modes turn on the wide viewport and overview mode, so pages fit the screen width.
     */
    private fun applyUserAgent(webView: WebView, desktop: Boolean) {
        webView.settings.apply {
            userAgentString = if (desktop) {
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/126.0.0.0 Safari/537.36"
            } else {
                // The default UA without the `wv` WebView marker.
                mobileUserAgent(webView.context)
            }
            useWideViewPort = true
            loadWithOverviewMode = true
        }
    }

    /**
     * Example: "(Linux; Android 14; K; wv)" becomes "(Linux; Android 14; K)".
     */
    private fun mobileUserAgent(context: Context): String =
        WebSettings.getDefaultUserAgent(context)
            .replace(Regex(";\\s*wv\\)", RegexOption.IGNORE_CASE), ")")

    /**
     * Match counts arrive later through the find listener set in configure; a blank query clears
     * highlights and counts at once.
     */
    fun find(query: String) {
        findQuery = query
        val web = active?.webView ?: return
        if (query.isBlank()) {
            web.clearMatches()
            findMatchCount = 0
            findMatchIndex = 0
        } else {
            web.findAllAsync(query)
        }
    }

    /**
     * The new match position is reported through the same find listener.
     */
    fun findNext(forward: Boolean) { active?.webView?.findNext(forward) }

    fun clearFind() {
        findQuery = ""
        findMatchCount = 0
        findMatchIndex = 0
        active?.webView?.clearMatches()
    }

    fun exitFullscreen() {
        // Tells the page its fullscreen view is gone; an exception from that callback is ignored
        // so the state below is still cleared.
        runCatching { customViewCallback?.onCustomViewHidden() }
        customViewCallback = null
        customView = null
    }

    /**
     * The callback is cleared before answering so it fires once. Multiple picks come from clipData
     * and a single pick from data; a cancel or an empty result delivers null.
     */
    fun onFileChooserResult(resultCode: Int, data: Intent?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        val uris = if (resultCode == Activity.RESULT_OK && data != null) {
            when {
                data.clipData != null -> Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
                data.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else null
        callback.onReceiveValue(uris)
    }

    /**
     * Removes session cookies from the shared CookieManager for every WebView; persistent cookies
     * stay.
     */
    fun wipePrivateSession() {
        CookieManager.getInstance().apply {
            removeSessionCookies(null)
            flush()
        }
    }

    /**
     * Removes all cookies and web storage, then clears the cache, including disk files, of each
     * tab that currently has a WebView.
     */
    fun clearCookies() {
        val manager = CookieManager.getInstance()
        manager.removeAllCookies(null)
        manager.flush()
        WebStorage.getInstance().deleteAllData()
        _tabs.forEach { it.webView?.clearCache(true) }
    }

    /**
     * An existing WebView is returned as is. A new one is configured before anything loads, and
     * saved state takes priority over a pending URL.
     */
    fun webViewFor(context: Context, tab: InterwebTab): WebView {
        tab.webView?.let { return it }
        val webView = WebView(context)
        tab.webView = webView
        configure(webView, tab)
        val snapshot = tab.savedState
        if (snapshot != null) {
            tab.savedState = null
            // restoreState returns null when it cannot restore, and then the tab's URL is loaded
            // instead.
            webView.restoreState(snapshot) ?: run {
                if (tab.url.isNotBlank()) webView.loadUrl(tab.url)
            }
        } else {
            tab.pendingUrl?.let { pending ->
                tab.pendingUrl = null
                webView.loadUrl(pending)
            }
        }
        return webView
    }

    private fun configure(webView: WebView, tab: InterwebTab) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = false
            allowContentAccess = true
            // Incognito tabs skip the HTTP cache.
            cacheMode = if (tab.incognito) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
            safeBrowsingEnabled = true
            applyUserAgent(webView, tab.desktopMode)
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted only in non-incognito tabs and only when the store
            // does not block them.
            setAcceptThirdPartyCookies(
                webView,
                !tab.incognito && !store.blockThirdPartyCookies
            )
        }
        webView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            webViewClient = client(tab)
            webChromeClient = chromeClient(tab)
            // Downloads are handed to InterwebDownloads together with this WebView.
            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                InterwebDownloads.start(appContext, this, url, userAgent, contentDisposition, mimeType)
            }
            setFindListener { activeMatch, numberOfMatches, isDoneCounting ->
                if (isDoneCounting) {
                    findMatchCount = numberOfMatches
                    // activeMatch is 0-based: with 3 matches and the first one active, the UI
                    // shows 1 of 3.
                    findMatchIndex = if (numberOfMatches == 0) 0 else activeMatch + 1
                }
            }
            // Long presses report links, images, or both for an image inside a link; returning
            // true consumes the press, and other hit types fall through to the default behaviour.
            setOnLongClickListener {
                val hit = hitTestResult
                when (hit.type) {
                    WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                        onLongPress?.invoke(LongPressTarget(linkUrl = hit.extra, imageUrl = null)); true
                    }
                    WebView.HitTestResult.IMAGE_TYPE -> {
                        onLongPress?.invoke(LongPressTarget(linkUrl = null, imageUrl = hit.extra)); true
                    }
                    WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        val imageUrl = hit.extra
                        val handler = object : Handler(Looper.getMainLooper()) {
                            override fun handleMessage(msg: Message) {
                                val href = msg.data?.getString("url")
                                onLongPress?.invoke(LongPressTarget(linkUrl = href, imageUrl = imageUrl))
                            }
                        }
                        // The link's href is not part of the hit result, so it is fetched
                        // asynchronously into a message whose "url" entry the handler reads on the
                        // main looper.
                        requestFocusNodeHref(handler.obtainMessage())
                        true
                    }
                    else -> false
                }
            }
            // Page scripts in this WebView can call window.LornerixBlob.receive.
            addJavascriptInterface(BlobBridge(this), "LornerixBlob")
        }
    }

    /**
     * receive runs on a WebView background thread, so the save is posted to the main thread; the
     * file name hint is the last path segment of the page's URL at that point.
     */
    private inner class BlobBridge(private val view: WebView) {
        @JavascriptInterface
        fun receive(dataUrl: String?, mimeType: String?) {
            if (dataUrl.isNullOrBlank()) return
            main.post { InterwebDownloads.saveDataUrl(appContext, dataUrl, Uri.parse(view.url ?: "").lastPathSegment) }
        }
    }

    private fun client(tab: InterwebTab): WebViewClient = object : WebViewClient() {
        // Runs off the main thread. Returning null lets the request proceed; blocked requests get
        // the Shield's substitute response and are counted only when their host is known.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val pageHost = tab.pageHost
            if (!shield.shouldBlock(request, pageHost)) return null
            val blockedHost = runCatching { request.url.host }.getOrNull().orEmpty()
            if (blockedHost.isNotBlank()) {
                shield.count(tab.id, blockedHost)
                main.post { shieldTick++ }
            }
            return shield.blockedResponse()
        }

        // Main-frame PDF links go to onPdfRequested instead of loading, web URLs load in place,
        // and anything else is opened externally.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (request.isForMainFrame && looksLikePdfUrl(url)) {
                onPdfRequested?.invoke(url)
                return true
            }
            if (LornerixBrowser.isWebUrl(url)) return false
            LornerixBrowser.openExternally(view.context, url)
            return true
        }

        // A new page resets the tab's Shield counts; the favicon from the previous page is kept
        // until a new one arrives.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            tab.isLoading = true
            tab.progress = 0.02f
            tab.url = url
            tab.favicon = favicon ?: tab.favicon
            tab.canGoBack = view.canGoBack()
            tab.canGoForward = view.canGoForward()
            tab.pageHost = LornerixBrowser.hostKey(url).ifBlank { null }
            shield.reset(tab.id)
            shieldTick++
        }

        // The title falls back to the previous one; history and saved tabs update only for
        // non-incognito tabs, and load waiters are resolved last, after the cosmetic script is
        // queued.
        override fun onPageFinished(view: WebView, url: String) {
            tab.isLoading = false
            tab.progress = 1f
            tab.url = url
            tab.title = view.title.orEmpty().ifBlank { tab.title }
            tab.canGoBack = view.canGoBack()
            tab.canGoForward = view.canGoForward()
            if (!tab.incognito) {
                store.addHistory(url, tab.title)
                persistTabs()
            }
            shield.cosmeticScript(LornerixBrowser.hostKey(url))?.let { view.evaluateJavascript(it, null) }
            resolveLoadWaiters(tab.id)
        }

        // Keeps the URL and back/forward flags current on every history update, not only on full
        // page loads.
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            tab.url = url
            tab.canGoBack = view.canGoBack()
            tab.canGoForward = view.canGoForward()
        }
    }

    private fun chromeClient(tab: InterwebTab): WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Example: progress 45 gives 0.45 and still loading; 100 gives 1.0 and done.
            tab.progress = newProgress / 100f
            tab.isLoading = newProgress < 100
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            if (!title.isNullOrBlank()) tab.title = title
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap?) { tab.favicon = icon }

        // Returning true stops the default console logging; only debug builds log messages.
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            if (BuildConfig.DEBUG) {
                Log.d("InterwebConsole", "${message.messageLevel()} ${message.sourceId()}:${message.lineNumber()} ${message.message()}")
            }
            return true
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The popup opens in a new selected tab that inherits incognito; "" is not null, so
            // the homepage is not used.
            val child = newTab("", incognito = tab.incognito, select = true)
            val childView = webViewFor(view.context, child)
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            transport.setWebView(childView)
            // Sending the message lets the WebView load the popup into the child's view.
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // Closes the tab that owns the WebView being closed, if there is one.
            _tabs.firstOrNull { it.webView === window }?.let { closeTab(it) }
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second fullscreen request while one is showing is refused by hiding it at once.
            if (_customView != null) {
                runCatching { callback.onCustomViewHidden() }
                return
            }
            customViewCallback = callback
            _customView = view
        }

        override fun onHideCustomView() {
            customViewCallback = null
            _customView = null
        }

        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            val launcher = onRequestFileChooser ?: return false
            // A chooser that is still pending is answered with null before being replaced.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback
            // If no intent can be built, the callback is dropped and false hands the request back
            // to the WebView.
            val intent = runCatching { params.createIntent() }.getOrNull() ?: run {
                filePathCallback = null
                return false
            }
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            launcher(intent)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Only video and audio capture map to Android permissions; other resources need only
            // the site answer.
            val wanted = request.resources ?: emptyArray()
            val needed = buildList {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in wanted) add(Manifest.permission.CAMERA)
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted) add(Manifest.permission.RECORD_AUDIO)
            }
            // The user answers for this site first, whatever Android already allows the app.
            askSite(request.origin.toString(), wanted.joinToString { it.substringAfterLast('.').lowercase().replace('_', ' ') }) { allowed ->
                if (!allowed) main.post { runCatching { request.deny() } }
                else if (needed.isEmpty()) main.post { runCatching { request.grant(wanted) } }
                else askAndroidFor(needed.toTypedArray()) { granted ->
                    main.post {
                        runCatching { if (granted) request.grant(wanted) else request.deny() }
                    }
                }
            }
        }

        // Passing false as retain means the WebView does not remember the answer; a site yes still
        // needs the fine location permission.
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            askSite(origin, "location") { allowed ->
                if (!allowed) callback.invoke(origin, false, false)
                else askAndroidFor(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { granted ->
                    main.post { callback.invoke(origin, granted, false) }
                }
            }
        }
    }

    // With nobody to ask, the site is refused.
    private fun askSite(origin: String, what: String, onResult: (Boolean) -> Unit) {
        // Otherwise the host's prompt receives onResult and decides when to call it.
        val prompt = onSitePermission ?: return onResult(false)
        prompt(origin, what, onResult)
    }

    /**
     * If every permission is already granted, the answer is true without asking; with no requester
     * set, it is false.
     */
    internal fun askAndroidFor(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        val alreadyGranted = permissions.all {
            ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
        }
        if (alreadyGranted) return onResult(true)
        val requester = onRequestPermissions
        if (requester == null) onResult(false) else requester(permissions, onResult)
    }

    /**
     * Base-36 milliseconds plus a random number from 0 to 99999, e.g. "lx3k9a2b-4821".
     */
    private fun newId(): String = "${System.currentTimeMillis().toString(36)}-${(0..99_999).random()}"

    internal fun toast(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * One or both URLs are set, depending on what was long-pressed.
     */
    data class LongPressTarget(val linkUrl: String?, val imageUrl: String?)

    companion object {
        @Volatile
        private var instance: InterwebEngine? = null

        /**
         * Double-checked locking on the volatile field: the first caller's context is used, and
         * contexts passed later are ignored.
         */
        fun getInstance(context: Context): InterwebEngine =
            instance ?: synchronized(this) {
                instance ?: InterwebEngine(context).also { instance = it }
            }
    }
}
