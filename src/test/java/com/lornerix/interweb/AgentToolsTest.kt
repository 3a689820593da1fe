package com.lornerix.interweb

import android.app.NotificationManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.lornerix.interweb.agent.AGENT_TOOLS
import com.lornerix.interweb.agent.AgentControlHolder
import com.lornerix.interweb.agent.AgentLog
import com.lornerix.interweb.agent.Decision
import com.lornerix.interweb.engine.InterwebVault
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The agent tools, called over HTTP on the real control port with the app's own broker. */
@RunWith(RobolectricTestRunner::class)
class AgentToolsTest {
    @get:Rule val screen = createEmptyComposeRule()

    private val server get() = AgentControlHolder.server(app, engine)

    @Before fun start() {
        resetApp()
        store.agentMode = "AUTOPILOT"
        launch()
        screen.waitForIdle()
    }

    private fun args(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    private fun call(tool: String, args: JSONObject = JSONObject(), step: () -> Unit = {}): JSONObject =
        whileMainRuns(step) { http(server.port, "POST", "/call", server.token, JSONObject().put("tool", tool).put("args", args).put("client", "test")) }.second

    /** Plays the page load once the active tab's WebView has been sent to [url]. */
    private fun loads(url: String): () -> Unit {
        var played = false
        return {
            val web = engine.active?.webView
            if (!played && web != null && shadowOf(web).lastLoadedUrl == url) { played = true; playPage(web, url) }
        }
    }

    /** Answers each new script that contains a key with its value, as evaluateJavascript delivers it. */
    private fun scripts(vararg answers: Pair<String, String>): () -> Unit {
        var answered: ValueCallback<String>? = engine.active?.webView?.let { shadowOf(it).lastEvaluatedJavascriptCallback }
        return {
            val web = engine.active?.webView
            val callback = web?.let { shadowOf(it).lastEvaluatedJavascriptCallback }
            val answer = answers.firstOrNull { shadowOf(web ?: return@firstOrNull false).lastEvaluatedJavascript.orEmpty().contains(it.first) }
            if (callback != null && callback !== answered && answer != null) { answered = callback; callback.onReceiveValue(answer.second) }
        }
    }

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject.quote(args(*pairs).toString())

    private fun openPage(url: String) = call("navigate", args("url" to url), loads(url))

    @Test fun tabsAndStatus() {
        assertEquals("autopilot", call("browser_status").getJSONObject("result").getString("mode"))
        val first = engine.active!!
        val opened = call("tab_new", args("url" to "https://b.example/"), loads("https://b.example/")).getJSONObject("result")
        assertTrue(opened.getBoolean("loaded"))
        assertEquals(2, call("tab_list").getJSONObject("result").getJSONArray("tabs").length())
        call("tab_select", args("tabId" to first.id))
        assertEquals(first, engine.active)
        call("tab_close", args("tabId" to opened.getString("id")))
        assertEquals(listOf(first), engine.tabs.toList())
        assertEquals("No tab with id \"gone\". Call tab_list for the open tabs.", call("tab_select", args("tabId" to "gone")).getString("error"))
    }

    @Test fun navigationLoadsSearchesReloadsAndOpensAPage() {
        val searched = call("navigate", args("url" to "cheap flights"), loads("https://www.google.com/search?q=cheap%20flights")).getJSONObject("result")
        assertTrue(searched.getBoolean("loaded"))
        assertEquals("Nothing to do: the tab can't go forward from ${engine.active!!.displayTitle}.", call("go_forward").getString("error"))
        val web = engine.active!!.webView!!
        var replayed = false
        val reloaded = call("reload") {
            if (!replayed && shadowOf(web).reloadInvocations > 0) { replayed = true; playPage(web, "https://www.google.com/search?q=cheap%20flights") }
        }
        assertTrue(reloaded.getJSONObject("result").getBoolean("loaded"))
        val load = loads("https://c.example/")
        val answer = scripts("accept all" to json("dismissed" to true, "button" to "Accept all"), "links" to json("title" to "C", "text" to "Welcome"))
        val page = call("open_page", args("url" to "https://c.example/")) { load(); answer() }.getJSONObject("result")
        assertEquals("Welcome" to true, page.getString("text") to page.getBoolean("consentDismissed"))
    }

    @Test fun pageReadingReadsScreenshotsAndScrolls() {
        openPage("https://read.example/")
        val read = call("read_page", step = scripts("links" to json("title" to "Read", "text" to "Body", "links" to org.json.JSONArray().put(args("text" to "Next", "href" to "https://read.example/2")))))
        assertEquals("Next", read.getJSONObject("result").getJSONArray("links").getJSONObject(0).getString("text"))
        // Robolectric's WebView never takes a size (the renderer sets its frame), so the tool answers
        // as it does for a page not laid out yet.
        assertEquals("The page has no size yet: select its tab (tab_select) and try again.", call("screenshot").getString("error"))
        val missing = call("scroll", args("selector" to "#nowhere"), scripts("scrollIntoView" to json("error" to "missing")))
        assertTrue(missing.getString("error").startsWith("Nothing on the page matches"))
    }

    @Test fun pageActionsClickFillPressRunAndDismiss() {
        openPage("https://act.example/")
        val clicked = call("click", args("text" to "Sign in"), scripts("\"sign in\"" to json("clicked" to "button", "text" to "Sign in")))
        assertEquals("Sign in", clicked.getJSONObject("result").getString("text"))
        val filled = call("fill", args("selector" to "#q", "value" to "cats"), scripts("\"cats\"" to json("filled" to "q")))
        assertEquals("q", filled.getJSONObject("result").getString("filled"))
        assertEquals("Only Enter, Escape, Tab can be pressed.", call("press", args("key" to "F5")).getString("error"))
        assertEquals("input", call("press", args("key" to "Enter"), scripts("KeyboardEvent" to json("pressed" to "Enter", "on" to "input"))).getJSONObject("result").getString("on"))
        assertEquals("42", call("run_js", args("script" to "6*7"), scripts("6*7" to "42")).getString("result"))
        assertFalse(call("dismiss_consent", step = scripts("accept all" to json("dismissed" to false))).getJSONObject("result").getBoolean("dismissed"))
    }

    @Test fun downloadUrlGoesThroughDownloadManager() {
        val result = call("download_url", args("url" to "https://files.example/a.zip")).getJSONObject("result")
        val manager = shadowOf(app.getSystemService(android.app.DownloadManager::class.java)!!)
        assertEquals(1 to 0L, manager.requestCount to result.getLong("downloadId"))
        assertEquals("download_url takes an http(s) or data: url.", call("download_url", args("url" to "ftp://x.example/a")).getString("error"))
    }

    @Test fun vaultListsAddsAndLogsInWithoutHandingOutThePassword() {
        call("vault_add", args("host" to "www.mail.example", "username" to "ann", "password" to "s3cret", "allowAi" to true))
        call("vault_add", args("host" to "bank.example", "username" to "bob", "password" to "other"))
        val listed = call("vault_list").toString()
        assertTrue("mail.example" in listed && "s3cret" !in listed && "password" !in listed)
        openPage("https://mail.example/login")
        var typed = ""
        val submit = scripts("input[type=password]" to json("submitted" to true))
        val login = call("login", step = {
            typed = shadowOf(engine.active!!.webView!!).lastEvaluatedJavascript.orEmpty()
            submit()
        })
        assertTrue(login.getJSONObject("result").getBoolean("submitted") && "s3cret" in typed && "s3cret" !in login.toString())
        openPage("https://bank.example/")
        assertTrue(call("login").getString("error").startsWith("No saved login for bank.example is shared with agents."))
        assertEquals(2, InterwebVault.getInstance(app).all().size)
    }

    @Test fun shieldReportLevelPauseAndClearSiteData() {
        openPage("https://a.example/")
        val web = engine.active!!.webView!!
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request("https://www.google-analytics.com/collect"))
        val report = call("shield_report").getJSONObject("result")
        assertEquals(1 to "www.google-analytics.com", report.getInt("blocked") to report.getJSONArray("top").getJSONObject(0).getString("host"))
        call("set_shield", args("level" to 4))
        call("set_shield", args("host" to "a.example", "paused" to true))
        assertEquals(4 to setOf("a.example"), store.shieldLevel to store.shieldPausedHosts())
        assertEquals("The Shield level runs from 1 to 5.", call("set_shield", args("level" to 9)).getString("error"))
        CookieManager.getInstance().setCookie("https://a.example", "sid=1; Max-Age=3600")
        // The stand-in cookie store ignores an expired cookie instead of dropping the old one, so the
        // count of cookies expired is what can be checked here.
        assertEquals(1, call("clear_site_data", args("host" to "a.example")).getJSONObject("result").getInt("cookiesCleared"))
    }

    @Test fun askHumanPostsANotificationAndTheLogRecordsIt() {
        call("ask_human", args("message" to "Please solve the CAPTCHA"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("Please solve the CAPTCHA", shadowOf(posted).contentText)
        assertTrue("`ask_human` → ok" in call("read_agent_log").getString("result"))
    }

    @Test fun controlPortChecksTokenOriginAndMode() {
        assertEquals(200 to "autopilot", http(server.port, "GET", "/health").let { it.first to it.second.getString("mode") })
        assertEquals(AGENT_TOOLS.size, http(server.port, "GET", "/tools", server.token).second.getJSONArray("tools").length())
        assertEquals(401, http(server.port, "GET", "/tools", "wrong").first)
        assertEquals(403, http(server.port, "GET", "/tools", server.token, headers = mapOf("Referer" to "https://evil.example/")).first)
        assertEquals(400, http(server.port, "POST", "/call", server.token, JSONObject().put("tool", "format_disk")).first)
        // Content-Length counts bytes: a body with a multi-byte character is read whole.
        assertEquals(200, whileMainRuns { http(server.port, "POST", "/call", server.token, JSONObject().put("tool", "tab_list").put("client", "Zoë")) }.first)
        store.agentMode = "RESEARCH"
        val refused = whileMainRuns { http(server.port, "POST", "/call", server.token, JSONObject().put("tool", "click").put("args", args("text" to "Buy"))) }
        assertEquals(403 to "research", refused.first to refused.second.getString("mode"))
        // Closing a tab is a write, so Research refuses it too.
        assertEquals(403, whileMainRuns { http(server.port, "POST", "/call", server.token, JSONObject().put("tool", "tab_close").put("args", args("tabId" to engine.active!!.id))) }.first)
        assertEquals("refused", AgentControlHolder.broker()!!.activity.value.first().outcome)
        assertTrue("`click` → refused" in AgentLog.readAll(app))
    }

    @Test fun askModeWaitsAndAlwaysAllowHoldsForThatToolOnThatHostOnly() {
        store.agentMode = "ASK"
        openPage("https://one.example/")
        val broker = AgentControlHolder.broker()!!
        fun click(onAsked: () -> Unit): JSONObject {
            val answer = scripts("\"go\"" to json("clicked" to "a", "text" to "Go"))
            return call("click", args("text" to "Go")) {
                broker.pendingRequests.value.firstOrNull()?.let { onAsked(); broker.answer(it.id, Decision.ALLOW, always = true) }
                answer()
            }
        }
        var asked = 0
        assertEquals("Go", click { asked++ }.getJSONObject("result").getString("text"))
        assertEquals("Go", click { asked++ }.getJSONObject("result").getString("text"))
        assertEquals(1, asked)
        store.agentMode = "AUTOPILOT"
        openPage("https://two.example/")
        store.agentMode = "ASK"
        click { asked++ }
        assertEquals(2, asked)
    }
}
