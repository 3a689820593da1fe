/*
 * Carries out the named tools of the agent control port against the live browser. run picks a
 * branch by tool name and finds the tab the call names, or the active one. Most branches return a
 * JSONObject. Page tools build a JavaScript snippet that ends in JSON.stringify, run it through
 * evalJs in the tab's WebView, and parse the answer in page. Loads register a load waiter before
 * starting, then wait up to LOAD_TIMEOUT_MS. Tab and WebView work is wrapped in onMain. Errors are
 * thrown with messages that tell the caller what to do next.
 */
package com.lornerix.interweb.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lornerix.interweb.MainActivity
import com.lornerix.interweb.R
import com.lornerix.interweb.engine.InterwebDownloads
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebTab
import com.lornerix.interweb.engine.InterwebVault
import com.lornerix.interweb.engine.LornerixBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The tools behind the control port (see [AGENT_TOOLS]), run through the browser's own parts.
 * [AgentControlServer] asks the broker first; by the time [run] is called the call is allowed.
 * WebView and the engine's Compose state are only touched on the main thread.
 */
class AgentTools(
    private val engine: InterwebEngine,
    private val vault: InterwebVault,
    context: Context,
) {
    /**
     * Only the application context is kept, not the context passed in.
     */
    private val appContext = context.applicationContext
    private val store = InterwebStore.getInstance(appContext)

    /** The host a call concerns: its host or url argument, else the page of the tab it names. */
    fun hostForArgs(args: JSONObject): String {
        // The host argument is tried first, then url, then the tab; a blank string counts as
        // absent.
        args.optString("host").takeIf { it.isNotBlank() }?.let { return bareHost(it) }
        args.optString("url").takeIf { it.isNotBlank() }?.let { return LornerixBrowser.hostKey(LornerixBrowser.normalize(it)) }
        // A tabId that matches no tab, or having no open tab, gives an empty host instead of an
        // error. Callers decide what an empty host means, and clear_site_data refuses it.
        val tab = runCatching { tabFor(args) }.getOrNull() ?: return ""
        return tab.pageHost ?: LornerixBrowser.hostKey(tab.url)
    }

    /**
     * Each branch returns the JSON answer for one tool. A tool name that is not listed falls
     * through to the final error.
     */
    suspend fun run(name: String, args: JSONObject): Any = when (name) {
        "browser_status" -> onMain {
            // activeTabId is put as JSON null, not left out, when no tab is active.
            JSONObject()
                .put("mode", store.agentMode.lowercase())
                .put("activeTabId", engine.active?.id ?: JSONObject.NULL)
                .put("tabs", tabsJson())
        }
        "tab_list" -> onMain { JSONObject().put("tabs", tabsJson()) }
        "tab_new" -> {
            val url = args.optString("url")
            // The tab opens on the start page first. A url, when one is given, then goes through
            // navigate, so tab_new waits for the load just as navigate does.
            val tab = onMain { engine.newTab(LornerixBrowser.START_URL) }
            if (url.isNotBlank()) navigate(tab, url) else onMain { tabJson(tab) }
        }
        "tab_select" -> onMain { tabFor(args).also { engine.select(it) }.let { tabJson(it) } }
        "tab_close" -> onMain {
            val tab = tabFor(args)
            engine.closeTab(tab)
            JSONObject().put("closed", tab.id).put("tabs", tabsJson())
        }
        "navigate" -> navigate(onMain { tabFor(args) }, required(args, "url"))
        "go_back", "go_forward", "reload" -> {
            // goBack, goForward and reload take no tab, so the tab is selected first to make it
            // the one they act on.
            val tab = onMain { tabFor(args).also { engine.select(it) } }
            // Makes sure the tab has a WebView before a load waiter is registered on it.
            webOf(tab)
            val wasStartPage = tab.isStartPage
            // The waiter is registered before the move starts, so a load that ends quickly is
            // still seen by awaitLoadWaiter.
            val waiter = engine.registerLoadWaiter(tab)
            // go_back reports what engine.goBack returns. go_forward moves only when the tab can
            // go forward. reload is refused on the start page.
            val moved = onMain {
                when (name) {
                    "go_back" -> engine.goBack()
                    "go_forward" -> tab.canGoForward.also { if (it) engine.goForward() }
                    else -> (!wasStartPage).also { if (it) engine.reload() }
                }
            }
            // The tool name becomes words in the message: go_back gives "can't go back from"
            // followed by the tab's title.
            if (!moved) throw IllegalStateException("Nothing to do: the tab can't ${name.replace('_', ' ')} from ${tab.displayTitle}.")
            // Going back from the start page shows the page the tab still holds, with no new load.
            val loaded = wasStartPage || engine.awaitLoadWaiter(waiter, LOAD_TIMEOUT_MS)
            // loaded is false when the waiter runs out of time. The tab's state is still returned,
            // not an error.
            onMain { tabJson(tab).put("loaded", loaded) }
        }
        "open_page" -> {
            // With orNew, a start-page tab is opened when none is open, so open_page works in an
            // empty browser.
            val tab = onMain { tabFor(args, orNew = true) }
            navigate(tab, required(args, "url"))
            // Gives the page 800 ms after the load before looking for a consent button.
            delay(SETTLE_MS)
            // A page with no matching button is not an error; the script answers dismissed false,
            // and that value goes into the result.
            val consent = page(tab, DISMISS_CONSENT_JS)
            readPage(tab).put("consentDismissed", consent.optBoolean("dismissed"))
        }
        "read_page" -> readPage(onMain { tabFor(args) })
        "screenshot" -> {
            val png = screenshotPng(webOf(onMain { tabFor(args) }))
                ?: throw IllegalStateException("The page has no size yet: select its tab (tab_select) and try again.")
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            JSONObject().put("mime", "image/png").put("base64", Base64.encodeToString(png, Base64.NO_WRAP))
        }
        "scroll" -> page(onMain { tabFor(args) }, "(function(){var el=${findJs(args)};" +
            "if(${args.has("selector") || args.has("text")}){if(!el)return JSON.stringify({error:'missing'});el.scrollIntoView({block:'center'});}" +
            "else window.scrollBy(0,${args.optInt("dy", 600)});return JSON.stringify({scrollY:window.scrollY});})()")
        "click" -> page(onMain { tabFor(args) }, "(function(){var el=${findJs(args)};" +
            "if(!el)return JSON.stringify({error:'missing'});el.scrollIntoView({block:'center'});el.click();" +
            "return JSON.stringify({clicked:el.tagName.toLowerCase(),text:(el.innerText||el.value||'').trim().slice(0,80)});})()")
        // A label found by its text stands for its field.
        "fill" -> page(onMain { tabFor(args) }, "(function(){var el=${findJs(args)};if(el&&el.tagName==='LABEL')el=el.control;" +
            "if(!el)return JSON.stringify({error:'missing'});el.focus();$SET_VALUE_JS" +
            "setValue(el,${JSONObject.quote(required(args, "value"))});return JSON.stringify({filled:el.name||el.id||el.tagName.toLowerCase()});})()")
        "press" -> {
            val key = required(args, "key")
            // Only Enter, Escape and Tab pass. The key then goes into the script quoted by
            // JSONObject.quote.
            if (key !in PRESSABLE) throw IllegalArgumentException("Only ${PRESSABLE.joinToString()} can be pressed.")
            // The three key events go to the focused element, or to the body when nothing has
            // focus. Enter also submits that element's form. It uses requestSubmit where the page
            // has it, so submit handlers and validation run, and falls back to submit otherwise.
            page(onMain { tabFor(args) }, "(function(){var el=document.activeElement||document.body,k=${JSONObject.quote(key)};" +
                "['keydown','keypress','keyup'].forEach(function(t){el.dispatchEvent(new KeyboardEvent(t,{key:k,bubbles:true}));});" +
                "if(k==='Enter'&&el.form){el.form.requestSubmit?el.form.requestSubmit():el.form.submit();}" +
                "return JSON.stringify({pressed:k,on:el.tagName.toLowerCase()});})()")
        }
        "run_js" -> evalJs(webOf(onMain { tabFor(args) }), required(args, "script")) ?: JSONObject.NULL
        "dismiss_consent" -> page(onMain { tabFor(args) }, DISMISS_CONSENT_JS)
        "download_url" -> {
            val url = required(args, "url")
            // Both branches run on the main thread. The active tab supplies the user agent and the
            // referer for a plain url.
            onMain {
                val page = engine.active
                // A data: url is decoded and written at once, and the file path comes back.
                // Anything else must pass isWebUrl and is queued with DownloadManager, so only the
                // download id comes back.
                if (url.startsWith("data:")) {
                    // A blank name becomes null, so saveDataUrl builds its own name from the time
                    // and the mime type's extension.
                    val file = InterwebDownloads.saveDataUrl(appContext, url, args.optString("name").ifBlank { null })
                    // saveDataUrl returns null only for a url that does not start with data:, and
                    // that case is reported here as unreadable.
                    JSONObject().put("saved", file?.absolutePath ?: throw IllegalArgumentException("That data: url could not be read."))
                } else {
                    if (!LornerixBrowser.isWebUrl(url)) throw IllegalArgumentException("download_url takes an http(s) or data: url.")
                    // With no content disposition or mime type, guessFileName works from the url
                    // alone.
                    val id = InterwebDownloads.enqueue(appContext, url, page?.webView?.settings?.userAgentString, null, null, page?.url)
                    JSONObject().put("downloadId", id).put("url", url)
                }
            }
        }
        "vault_list" -> JSONObject().put("logins", JSONArray(
            vault.summaries(args.optString("host").ifBlank { null }?.let { bareHost(it) }).map {
                // Only host, username and the sharing flag are put in each entry; no password goes
                // into the answer.
                JSONObject().put("host", it.host).put("username", it.username).put("allowAi", it.allowAi)
            },
        ))
        "vault_add" -> {
            // The host is kept in bareHost form, the same form login compares stored hosts in.
            val host = bareHost(required(args, "host"))
            val username = required(args, "username")
            // A login added by a call is shared with agents only when allowAi is true in that
            // call.
            val allowAi = args.optBoolean("allowAi", false)
            vault.add(host, username, required(args, "password"), allowAi)
            JSONObject().put("saved", true).put("host", host).put("username", username).put("allowAi", allowAi)
        }
        "login" -> login(args)
        "shield_report" -> onMain {
            val tab = tabFor(args)
            // Blocked counts are kept per tab id. The host only decides pausedHere and is echoed
            // back.
            val report = engine.shield.report(tab.id, tab.pageHost ?: LornerixBrowser.hostKey(tab.url))
            // top holds at most eight hosts, the most blocked first, as Shield.report builds it.
            JSONObject()
                .put("host", report.host).put("level", report.level).put("pausedHere", report.pausedHere)
                .put("blocked", report.blocked)
                .put("top", JSONArray(report.top.map { JSONObject().put("host", it.first).put("count", it.second) }))
        }
        "set_shield" -> setShield(args)
        "clear_site_data" -> onMain { clearSiteData(hostForArgs(args).ifBlank { throw IllegalArgumentException("Give the host whose data to clear.") }) }
        "ask_human" -> askHuman(required(args, "message"))
        "read_agent_log" -> AgentLog.readAll(appContext)
        else -> throw IllegalArgumentException("Unknown tool \"$name\". GET /tools for the list.")
    }

    // ---- tabs and pages -----------------------------------------------------------------

    private fun tabFor(args: JSONObject, orNew: Boolean = false): InterwebTab {
        // A tabId that is given must match an open tab. Without one, the active tab is used, or a
        // new start-page tab when orNew is set.
        val id = args.optString("tabId")
        if (id.isNotBlank()) {
            return engine.tabs.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("No tab with id \"$id\". Call tab_list for the open tabs.")
        }
        return engine.active ?: if (orNew) engine.newTab(LornerixBrowser.START_URL)
        else throw IllegalStateException("No tab is open. Call tab_new first.")
    }

    /**
     * active compares by identity with the engine's active tab, not by id.
     */
    private fun tabJson(tab: InterwebTab): JSONObject = JSONObject()
        .put("id", tab.id)
        .put("title", tab.displayTitle)
        .put("url", tab.url)
        .put("loading", tab.isLoading)
        .put("incognito", tab.incognito)
        .put("active", tab === engine.active)

    private fun tabsJson(): JSONArray = JSONArray(engine.tabs.map { tabJson(it) })

    /** The tab's WebView, made on the spot for a tab that the screen hasn't shown yet. */
    private suspend fun webOf(tab: InterwebTab): WebView = onMain { tab.webView ?: engine.webViewFor(appContext, tab) }

    /**
     * The text is normalized with the chosen search engine's template, so a search term becomes a
     * search url. A blank result is refused.
     */
    private suspend fun navigate(tab: InterwebTab, url: String): JSONObject {
        val target = LornerixBrowser.normalize(url, store.searchEngine.template)
        if (target.isBlank()) throw IllegalArgumentException("Give a url or a search term.")
        webOf(tab)
        // The waiter is registered before the load starts so a fast load is not missed.
        val waiter = engine.registerLoadWaiter(tab)
        onMain { engine.load(target, tab) }
        // A start-page target counts as loaded at once, without waiting.
        val loaded = LornerixBrowser.isStartPage(target) || engine.awaitLoadWaiter(waiter, LOAD_TIMEOUT_MS)
        return onMain { tabJson(tab).put("loaded", loaded) }
    }

    /**
     * The answer holds the title, the url, the first 20000 characters of body text and up to 200
     * links, tagged with the tab id.
     */
    private suspend fun readPage(tab: InterwebTab): JSONObject = page(tab, READ_PAGE_JS).put("tabId", tab.id)

    /** Runs a script that returns JSON.stringify(...) and reads it back; {error: 'missing'} becomes a message. */
    private suspend fun page(tab: InterwebTab, script: String): JSONObject {
        // A null answer, or one that is not JSON, becomes a single error telling the caller to
        // retry.
        val raw = evalJs(webOf(tab), script)
        val result = runCatching { JSONObject(raw ?: "") }.getOrNull()
            ?: throw IllegalStateException("The page gave no answer; it may still be loading. Try again, or read_page.")
        // Only 'missing' is turned into an error here. Other error values, such as login's
        // 'nopassword', go back to the caller to handle.
        if (result.optString("error") == "missing") {
            throw IllegalStateException("Nothing on the page matches. Call read_page to see what is there, then pass a CSS selector or the visible text.")
        }
        return result
    }

    // ---- vault, shield, site data, notifications ----------------------------------------

    private suspend fun login(args: JSONObject): JSONObject {
        val tab = onMain { tabFor(args) }
        // The page's own host is used when known, else the host key of the url. It must equal a
        // stored host in bareHost form.
        val host = onMain { tab.pageHost ?: LornerixBrowser.hostKey(tab.url) }
        val wanted = args.optString("username")
        // Only logins marked allowAi are used. When a username is given it must match exactly;
        // otherwise the first matching entry is taken.
        val cred = vault.all().firstOrNull { it.allowAi && bareHost(it.host) == host && (wanted.isBlank() || it.username == wanted) }
            ?: throw IllegalStateException("No saved login for $host is shared with agents. Ask the user to save one in Saved passwords and turn on \"Share with agent\".")
        // The password and username go in through JSONObject.quote, so quotes in them cannot break
        // the script. The user field is the first visible text-like input whose name, id, type or
        // autocomplete mentions user, mail or login, else the first such input. The form is
        // submitted only when the password field sits in one.
        val result = page(tab, "(function(){var pw=document.querySelector('input[type=password]');" +
            "if(!pw)return JSON.stringify({error:'nopassword'});$SET_VALUE_JS" +
            "var form=pw.form||document;var fields=Array.prototype.slice.call(form.querySelectorAll('input:not([type=hidden]):not([type=password]):not([type=submit]):not([type=checkbox])'));" +
            "var user=fields.filter(function(f){return /user|mail|login/i.test(f.name+f.id+f.type+f.autocomplete);})[0]||fields[0];" +
            "if(user)setValue(user,${JSONObject.quote(cred.username)});setValue(pw,${JSONObject.quote(cred.password)});" +
            "var f=pw.form;if(f){f.requestSubmit?f.requestSubmit():f.submit();}return JSON.stringify({submitted:!!f});})()")
        if (result.optString("error") == "nopassword") {
            throw IllegalStateException("There is no password field on this page. Open the site's sign-in page first.")
        }
        // submitted false means the fields were filled but there was no form to submit.
        return JSONObject().put("host", host).put("username", cred.username).put("submitted", result.optBoolean("submitted"))
    }

    private fun setShield(args: JSONObject): JSONObject {
        // A level of 0 stands for no level given.
        val level = args.optInt("level", 0)
        val host = args.optString("host")
        // Examples: {"host":"a.com","paused":true} passes, leaves the level alone and adds a
        // pause. {"level":0} alone is refused here. {"level":7} passes here but fails the range
        // check below.
        if (level == 0 && (host.isBlank() || !args.has("paused"))) {
            throw IllegalArgumentException("Give a level from 1 to 5, or a host with paused true or false.")
        }
        // has is checked, not the value, so an explicit level of 0 or 6 is refused with the range
        // message even when a pause is also given.
        if (args.has("level")) {
            if (level !in 1..5) throw IllegalArgumentException("The Shield level runs from 1 to 5.")
            store.shieldLevel = level
        }
        if (host.isNotBlank() && args.has("paused")) {
            if (args.optBoolean("paused")) store.addShieldPause(bareHost(host)) else store.removeShieldPause(bareHost(host))
        }
        // The answer always shows the current level and the paused hosts in sorted order, whatever
        // was changed.
        return JSONObject().put("level", store.shieldLevel).put("pausedHosts", JSONArray(store.shieldPausedHosts().sorted()))
    }

    private fun clearSiteData(host: String): JSONObject {
        val cookies = CookieManager.getInstance()
        val origins = listOf("https://$host", "http://$host")
        // getCookie gives only name=value pairs, so only names are kept. For example, "a=1; b=2"
        // from https and "a=1" from http give the set {a, b}, and cookiesCleared is 2.
        val names = origins.flatMap { origin ->
            cookies.getCookie(origin)?.split(';')?.map { it.substringBefore('=').trim() }.orEmpty()
        }.filter { it.isNotEmpty() }.toSet()
        for (origin in origins) {
            // Expire each cookie both as a host cookie and as a domain cookie.
            names.forEach { name ->
                cookies.setCookie(origin, "$name=deleted; Expires=$EXPIRED; Path=/")
                cookies.setCookie(origin, "$name=deleted; Expires=$EXPIRED; Path=/; Domain=$host")
            }
            // Web storage is removed for both the http and the https origin of the host.
            WebStorage.getInstance().deleteOrigin(origin)
        }
        // flush writes the cookie changes to storage right away instead of waiting.
        cookies.flush()
        return JSONObject().put("host", host).put("cookiesCleared", names.size)
    }

    private fun askHuman(message: String): JSONObject {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // When notifications are off, this throws, so the agent learns that nobody was told.
        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            throw IllegalStateException("Notifications are off for Interweb, so nobody was told. Wait, or tell the user another way.")
        }
        // Notification channels exist only from Android O. Creating the same channel id again is
        // allowed and makes no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Agent requests", NotificationManager.IMPORTANCE_HIGH))
        }
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for a
        // PendingIntent from Android 12.
        val open = PendingIntent.getActivity(
            appContext, 0, Intent(appContext, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(appContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_mark_small)
            .setContentTitle("An agent needs you")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The clock supplies the id, so requests made at different moments usually get separate
        // notifications. The remainder is always below Int.MAX_VALUE, so it fits in an Int.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        manager.notify(id, notification)
        return JSONObject().put("notified", true).put("notificationId", id)
    }

    /**
     * A missing key and a blank value are refused in the same way.
     */
    private fun required(args: JSONObject, key: String): String =
        args.optString(key).ifBlank { throw IllegalArgumentException("\"$key\" is required.") }

    private fun bareHost(raw: String): String =
        if (raw.contains("://")) LornerixBrowser.hostKey(raw) else raw.trim().lowercase().removePrefix("www.").substringBefore('/')

    /**
     * Runs the block on the main dispatcher and suspends the caller until it returns. An exception
     * thrown inside reaches the caller.
     */
    private suspend fun <T> onMain(block: () -> T): T = withContext(Dispatchers.Main) { block() }

    // A selector or the visible text of a link, button or field, as a JavaScript expression.
    private fun findJs(args: JSONObject): String {
        // A selector wins. Otherwise the trimmed, lowercased text is matched against links,
        // buttons, labels and summaries: an exact match first, then the first element whose text
        // contains it. Blank text yields null, which the scripts report as 'missing'.
        val selector = args.optString("selector")
        if (selector.isNotBlank()) return "document.querySelector(${JSONObject.quote(selector)})"
        val text = JSONObject.quote(args.optString("text").trim().lowercase())
        return "(function(t){if(!t)return null;var all=Array.prototype.slice.call(document.querySelectorAll(" +
            "'a,button,[role=button],input[type=submit],input[type=button],label,summary'));" +
            "return all.filter(function(e){return (e.innerText||e.value||'').trim().toLowerCase()===t;})[0]||" +
            "all.filter(function(e){return (e.innerText||e.value||'').toLowerCase().indexOf(t)>=0;})[0]||null;})($text)"
    }

    private companion object {
        const val CHANNEL = "agent_requests"
        const val EXPIRED = "Thu, 01 Jan 1970 00:00:00 GMT"
        /**
         * How long navigate and the back, forward and reload tools wait for a load: 30 seconds.
         */
        const val LOAD_TIMEOUT_MS = 30_000L
        const val SETTLE_MS = 800L
        val PRESSABLE = listOf("Enter", "Escape", "Tab")

        // Sets a field the way typing would, so frameworks that watch input events see it.
        const val SET_VALUE_JS = "function setValue(el,v){var proto=el.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;" +
            "var d=Object.getOwnPropertyDescriptor(proto,'value');if(d&&d.set&&el.tagName!=='SELECT')d.set.call(el,v);else el.value=v;" +
            "el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));}"

        /**
         * The limits keep the answer bounded: at most 200 links with text cut to 120 characters,
         * and at most 20000 characters of body text.
         */
        const val READ_PAGE_JS = "(function(){var links=Array.prototype.slice.call(document.querySelectorAll('a[href]'),0,200)" +
            ".map(function(a){return {text:(a.innerText||'').trim().slice(0,120),href:a.href};});" +
            "return JSON.stringify({title:document.title,url:location.href," +
            "text:(document.body?document.body.innerText:'').slice(0,20000),links:links});})()"

        /**
         * Words are tried in list order, and only exact text matches count, so a button reading
         * "accept all" is clicked before one reading "accept".
         */
        const val DISMISS_CONSENT_JS = "(function(){var words=['accept all','allow all','agree','i agree','accept','got it','ok'];" +
            "var all=Array.prototype.slice.call(document.querySelectorAll('button,a,[role=button],input[type=submit],input[type=button]'));" +
            "for(var i=0;i<words.length;i++){var hit=all.filter(function(e){return (e.innerText||e.value||'').trim().toLowerCase()===words[i];})[0];" +
            "if(hit){hit.click();return JSON.stringify({dismissed:true,button:(hit.innerText||hit.value).trim()});}}" +
            "return JSON.stringify({dismissed:false});})()"
    }
}
