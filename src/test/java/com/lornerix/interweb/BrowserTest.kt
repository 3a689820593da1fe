/*
 * Exercises MainActivity under Robolectric, acting through the Compose UI the way a user would and
 * checking the outcome in the store, the engine and Robolectric's shadows. Each test starts from
 * fresh singletons (resetApp), may seed the store, then calls launch(), which the empty compose
 * rule attaches to. Because the shadowed WebView only records calls, tests play the renderer's
 * part themselves: they call the WebView's clients and listeners directly (playPage, request,
 * answerScript). The agent tests send real HTTP requests to the control port from another thread
 * with whileMainRuns, so the main looper, where the app's work runs, keeps turning meanwhile.
 */
package com.lornerix.interweb

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lornerix.interweb.agent.AgentControlHolder
import com.lornerix.interweb.agent.AgentLog
import com.lornerix.interweb.engine.InterwebSearchEngine
import com.lornerix.interweb.engine.InterwebVault
import com.lornerix.interweb.engine.LornerixBrowser
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The browser's jobs, each through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * An empty compose rule launches no activity; it finds the Compose content of whatever
     * activity launch() starts in the test.
     */
    @get:Rule val screen = createEmptyComposeRule()

    /**
     * Clears the engine, store, vault, read-aloud, agent server and broker singletons and
     * PendingUrl, so a store or open tab from one test cannot leak into the next.
     */
    @Before fun fresh() = resetApp()

    /**
     * Opens the overflow menu by its "Menu" description and clicks the item by its label; waiting
     * for idle lets the screen or sheet it opens compose before the caller looks for its nodes.
     */
    private fun menu(item: String) {
        screen.onNodeWithContentDescription("Menu").performClick()
        screen.onNodeWithText(item).performClick()
        screen.waitForIdle()
    }

    /**
     * Loads through the engine rather than the address bar, then plays started, history entry and
     * finished on the active WebView. Returns that WebView so the test can reach its shadow and
     * clients.
     */
    private fun openPage(url: String): WebView {
        engine.load(url)
        screen.waitForIdle()
        return activeWeb().also { playPage(it, url) }
    }

    /**
     * The tab saved before launch is restored first, and the link from the VIEW intent is added
     * after it. Terms start unaccepted, so the agreement screen is what the user sees first.
     */
    @Test fun startShowsTermsThenRestoredTabsAndTheLinkItWasOpenedWith() {
        store.saveTabs(listOf("https://saved.example/"))
        launch(acceptTerms = false, intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/a"), app, MainActivity::class.java))
        screen.onNodeWithText("Agree & Continue").performClick()
        screen.waitForIdle()
        assertTrue(store.termsAccepted)
        assertEquals(listOf("https://saved.example/", "https://link.example/a"), engine.tabs.map { it.url })
        // The intent's link is loaded into the active WebView, so it is the last URL that shadow
        // recorded.
        assertEquals("https://link.example/a", shadowOf(activeWeb()).lastLoadedUrl)
    }

    @Test fun addressBarSearchesWithTheChosenEngineRecordsHistoryAndHandsOtherLinksOut() {
        store.searchEngine = InterwebSearchEngine.DUCKDUCKGO
        launch()
        screen.onNodeWithTag("address").performTextInput("kotlin flows")
        screen.onNodeWithTag("address").performImeAction()
        screen.waitForIdle()
        // The query's space is percent-encoded as %20 in DuckDuckGo's q parameter.
        val url = "https://duckduckgo.com/?q=kotlin%20flows"
        assertEquals(url, shadowOf(activeWeb()).lastLoadedUrl)
        // The history entry is only checked after the load has been played through to its finish.
        playPage(activeWeb(), url)
        assertEquals(url, store.history().first().url)
        // True means the WebView does not load the link itself; for a main-frame mailto: link the
        // app starts an activity with that Uri as its data instead.
        assertTrue(shadowOf(activeWeb()).webViewClient.shouldOverrideUrlLoading(activeWeb(), request("mailto:a@b.example", true)))
        assertEquals(Uri.parse("mailto:a@b.example"), shadowOf(app as android.app.Application).nextStartedActivity.data)
    }

    @Test fun startPageOpensAVisitedSiteAndAFavourite() {
        store.addHistory("https://news.example/today", "News")
        store.toggleFavourite("https://fav.example/", "Fav site")
        launch()
        // The start page lists the visited site by its host, and clicking it loads the full URL
        // that was recorded.
        screen.onNodeWithText("news.example").performClick()
        screen.waitForIdle()
        assertEquals("https://news.example/today", shadowOf(activeWeb()).lastLoadedUrl)
        // Home returns to the start page; the favourite is then found by its title and scrolled
        // into view before the click.
        screen.onNodeWithContentDescription("Home").performClick()
        screen.onNodeWithText("Fav site").performScrollTo().performClick()
        screen.waitForIdle()
        assertEquals("https://fav.example/", shadowOf(activeWeb()).lastLoadedUrl)
    }

    @Test fun tabsOpenSwitchCloseAndTheLastIncognitoTabWipesItsSession() {
        launch()
        openPage("https://one.example/")
        screen.onNodeWithContentDescription("Tabs").performClick()
        screen.onNodeWithText("New incognito tab").performClick()
        screen.waitForIdle()
        assertTrue(engine.active!!.incognito)
        // This cookie is set while the incognito tab is active, so it must be gone once that tab
        // closes.
        CookieManager.getInstance().setCookie("https://private.example", "sid=1")
        screen.onNodeWithContentDescription("Tabs").performClick()
        // Clicks the first node showing the normal tab's URL in the tab list.
        screen.onAllNodesWithText("https://one.example/")[0].performClick()
        screen.waitForIdle()
        assertEquals("https://one.example/", engine.active!!.url)
        screen.onNodeWithContentDescription("Tabs").performClick()
        // Index 1 closes the second tab, the incognito one. It was the only incognito tab, so the
        // cookie disappears, and the saved tabs hold only the remaining normal tab.
        screen.onAllNodesWithContentDescription("Close tab")[1].performClick()
        screen.waitForIdle()
        assertEquals(1, engine.tabs.size)
        assertNull(CookieManager.getInstance().getCookie("https://private.example"))
        assertEquals(listOf("https://one.example/"), store.savedTabs())
        // Closing a tab before the active one leaves the same tab active.
        engine.newTab("https://two.example/")
        // Now the tabs are one (index 0), two (active) and three (opened without being selected);
        // closing index 0 must keep two active.
        engine.newTab("https://three.example/", select = false)
        screen.onAllNodesWithContentDescription("Close tab")[0].performClick()
        screen.waitForIdle()
        assertEquals("https://two.example/", engine.active!!.url)
        screen.onNodeWithText("Close all").performClick()
        screen.waitForIdle()
        // Close all leaves exactly one tab, and that tab is the start page.
        assertTrue(engine.tabs.single().isStartPage)
    }

    @Test fun backForwardReloadAndHome() {
        val scenario = launch()
        openPage("https://a.example/")
        val web = openPage("https://b.example/")
        screen.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        // Reports a history change as the renderer would after going back, so the engine refreshes
        // the navigation state before Forward is clicked.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://a.example/", false)
        screen.onNodeWithContentDescription("Forward").performClick()
        assertEquals(1, shadowOf(web).goForwardInvocations)
        // Once the page reports it can go back, the system back gesture is expected to go back in
        // the page (a second goBack) rather than leave the activity.
        shadowOf(web).setCanGoBack(true)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://b.example/", false)
        screen.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(2, shadowOf(web).goBackInvocations)
        screen.onNodeWithContentDescription("Reload").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A page start marks the tab as loading, so the Reload button is replaced by Stop.
        shadowOf(web).webViewClient.onPageStarted(web, "https://b.example/", null)
        screen.onNodeWithContentDescription("Stop").assertExists()
        screen.onNodeWithContentDescription("Home").performClick()
        assertTrue(engine.active!!.isStartPage)
    }

    @Test fun favouritesAndHistoryAreKeptAndCleared() {
        launch()
        openPage("https://fav.example/")
        screen.onNodeWithContentDescription("Add to favourites").performClick()
        assertTrue(store.isFavourite("https://fav.example/"))
        screen.onNodeWithContentDescription("Remove from favourites").performClick()
        assertFalse(store.isFavourite("https://fav.example/"))
        // Adds the favourite again so that Clear favourites below has something to remove.
        screen.onNodeWithContentDescription("Add to favourites").performClick()
        menu("Settings")
        screen.onNodeWithText("Clear history").performScrollTo().performClick()
        screen.onNodeWithText("Clear favourites").performScrollTo().performClick()
        assertTrue(store.history().isEmpty() && store.favourites().isEmpty())
    }

    @Test fun findInPageShowsTheMatchItIsOn() {
        launch()
        val web = openPage("https://text.example/")
        menu("Find in page")
        screen.onNodeWithTag("find").performTextInput("cat")
        assertEquals("cat", engine.findQuery)
        // The renderer reports its matches to the listener the engine gave the WebView.
        val listener = WebView::class.java.getDeclaredField("mFindListener").apply { isAccessible = true }.get(web) as WebView.FindListener
        // The active match ordinal is zero-based: ordinal 1 of 3 matches is shown as "2 of 3".
        listener.onFindResultReceived(1, 3, true)
        screen.onNodeWithText("2 of 3").assertExists()
        screen.onNodeWithContentDescription("Close find").performClick()
        // Closing find clears the query to "" and the match count to 0.
        assertEquals("" to 0, engine.findQuery to engine.findMatchCount)
    }

    @Test fun desktopSitePerTabAndAsTheDefault() {
        launch()
        val web = openPage("https://wide.example/")
        menu("Desktop site")
        // Desktop mode is per tab and switches the WebView's user agent to one containing X11.
        assertTrue(engine.active!!.desktopMode && web.settings.userAgentString.contains("X11"))
        menu("Settings")
        // The first toggle in Settings is the default desktop mode; a tab opened afterwards starts
        // in desktop mode.
        screen.onAllNodes(isToggleable())[0].performClick()
        assertTrue(store.desktopMode)
        assertTrue(engine.newTab().desktopMode)
    }

    @Test fun settingsChangeEngineHomepageCookiesAndTheme() {
        launch()
        // Max-Age makes this a persistent cookie, which "Clear cookies and site data" must still
        // remove.
        CookieManager.getInstance().setCookie("https://site.example", "sid=1; Max-Age=3600")
        menu("Settings")
        screen.onNodeWithText("Bing").performClick()
        // The homepage field is found as the text field that currently holds the default start
        // URL.
        screen.onNode(hasSetTextAction() and hasText(LornerixBrowser.START_URL)).performTextReplacement("https://home.example/")
        // The second toggle in Settings is the one that sets blockThirdPartyCookies, per the
        // assertion below.
        screen.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        screen.onNodeWithText("Dark").performScrollTo().performClick()
        screen.onNodeWithText("Clear cookies and site data").performScrollTo().performClick()
        assertEquals(InterwebSearchEngine.BING, store.searchEngine)
        assertEquals("https://home.example/", store.homepage)
        assertTrue(store.blockThirdPartyCookies)
        assertEquals("DARK", store.themeMode)
        assertNull(CookieManager.getInstance().getCookie("https://site.example"))
    }

    @Test fun shieldCountsWhatItBlocksChangesLevelAndPausesForTheSite() {
        launch()
        val web = openPage("https://news.example/")
        val client = shadowOf(web).webViewClient
        // A non-null response means the Shield answered the tracker request itself instead of
        // letting the WebView fetch it.
        assertTrue(client.shouldInterceptRequest(web, request("https://stats.g.doubleclick.net/ad.js")) != null)
        screen.onNodeWithContentDescription("Shield").performClick()
        // The panel counts that one blocked request for this page and lists its host.
        screen.onNodeWithText("1 blocked on this page").assertExists()
        screen.onNodeWithText("stats.g.doubleclick.net").assertExists()
        // This is the description for the current level, checked before level 5 is chosen.
        screen.onNodeWithText("Also blocks known trackers and analytics, and hides common ad slots on the page.").assertExists()
        screen.onNodeWithText("5 · Lockdown").performClick()
        assertEquals(5, store.shieldLevel)
        // Pausing is stored per host, so an interception on this page then gives null and the
        // request goes through.
        screen.onNodeWithText("Pause Shield on news.example").performScrollTo().performClick()
        assertTrue("news.example" in store.shieldPausedHosts())
        assertNull(client.shouldInterceptRequest(web, request("https://stats.g.doubleclick.net/ad.js")))
        screen.onNodeWithText("Resume Shield on news.example").performScrollTo().performClick()
        assertFalse("news.example" in store.shieldPausedHosts())
    }

    @Test fun downloadsPlainDataAndBlobUrls() {
        launch()
        val web = openPage("https://files.example/page.html")
        CookieManager.getInstance().setCookie("https://files.example", "sid=abc; Max-Age=3600")
        val listener = shadowOf(web).downloadListener
        // An ordinary http(s) download goes to DownloadManager, and the request carries the site's
        // cookies from CookieManager in a Cookie header.
        listener.onDownloadStart("https://files.example/report.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(app.getSystemService(android.app.DownloadManager::class.java)!!)
        assertEquals(1, manager.requestCount)
        assertTrue(shadowOf(manager.getRequest(0)).requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=abc") })
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A data: URL's contents are decoded by the app and written as a file in the public
        // Downloads folder; only the file's text is checked, not its name.
        listener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA", null, "text/plain", 5)
        assertTrue(downloads.listFiles()!!.any { it.readText() == "hello" })
        // A blob: URL cannot be fetched outside the page, so the app runs a script in the page
        // that passes the data to the LornerixBlob bridge's receive.
        listener.onDownloadStart("blob:https://files.example/42", "UA", null, "image/png", 4)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("LornerixBlob.receive"))
        val bridge = shadowOf(web).getJavascriptInterface("LornerixBlob")
        // Calls the bridge's receive with a data: URL and MIME type, as that page script would.
        bridge.javaClass.getMethod("receive", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(bridge, "data:image/png;base64,YmxvYg==", "image/png")
        // Lets the main looper run, so the file write is done before it is read.
        idleMain()
        // The bytes from the blob are expected in Downloads under the name page.html, the last
        // segment of the page's URL.
        assertEquals("blob", File(downloads, "page.html").readText())
    }

    @Test fun pdfLinkOpensTheViewer() {
        // Port 0 lets the system pick a free port; the reply is only the four bytes "%PDF", not a
        // complete document.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/doc.pdf") { it.sendResponseHeaders(200, 4); it.responseBody.use { out -> out.write("%PDF".toByteArray()) } }
        server.start()
        try {
            launch()
            val web = openPage("https://docs.example/")
            val url = "http://127.0.0.1:${server.address.port}/doc.pdf"
            // True means the app handles the PDF link itself instead of the WebView loading it.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, true)))
            screen.waitForIdle()
            screen.onNodeWithText("doc.pdf").assertExists()
            // The viewer shows the file name first; because the bytes are not a readable PDF, the
            // test waits up to 10 seconds for its error text.
            screen.waitUntil(10_000) { screen.onAllNodes(hasText("Couldn't open this PDF", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Stops the local server in finally, so a failed assertion does not leave it running.
            server.stop(0)
        }
    }

    @Test fun longPressUploadsPermissionsAndFullscreen() {
        val scenario = launch()
        val web = openPage("https://page.example/")
        // A long press on a link: the hit test reports an anchor with its target URL.
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://page.example/next"))
        shadowOf(web).onLongClickListener.onLongClick(web)
        screen.onNodeWithText("Open in new tab").performClick()
        screen.waitForIdle()
        // The link's new tab is added at the end of the tab list.
        assertEquals("https://page.example/next", engine.tabs.last().url)
        // A script-made image is read by the page itself and handed to its blob bridge.
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "blob:https://page.example/7"))
        shadowOf(web).onLongClickListener.onLongClick(web)
        screen.onNodeWithText("Download image").performClick()
        // The blob URL goes into the script as a JSON-quoted string, and the script hands the data
        // to LornerixBlob.receive.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.let { it.contains(JSONObject.quote("blob:https://page.example/7")) && it.contains("LornerixBlob.receive") })

        val chrome = shadowOf(web).webChromeClient
        var chosen: Array<Uri>? = null
        // The callback records the Uris the app returns from the file chooser.
        chrome.onShowFileChooser(web, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        })
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Delivers the picker's result to the activity that started it; the chosen content Uri
            // must then reach the page's callback.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/1")))
        }
        assertEquals(Uri.parse("content://photos/1"), chosen!!.single())

        var granted: Array<String>? = null
        var denied = false
        // A permission request that records what it is granted or whether it was denied.
        val camera = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://page.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        chrome.onPermissionRequest(camera)
        // The user answers for the site first, then Android for the app.
        screen.onNodeWithText("https://page.example wants to use: video capture").assertExists()
        screen.onNodeWithText("Allow").performClick()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // After the in-app Allow, only the CAMERA runtime permission is requested for video
            // capture.
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            // A grant result of 0 is PERMISSION_GRANTED; only after it is the page's request
            // granted its resource.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        }
        idleMain()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted!!.toList())
        // Once Android allows the app, each site is still asked: refused for the camera, allowed the location.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onPermissionRequest(camera)
        screen.onNodeWithText("Deny").performClick()
        idleMain()
        assertTrue(denied)
        var located: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://page.example", GeolocationPermissions.Callback { _, allow, _ -> located = allow })
        screen.onNodeWithText("https://page.example wants to use: location").assertExists()
        screen.onNodeWithText("Allow").performClick()
        idleMain()
        assertEquals(true, located)

        var hidden = false
        // Shows a custom view, as the page would for fullscreen video; the lambda records when the
        // app calls the callback to hide it.
        scenario.onActivity { chrome.onShowCustomView(View(it)) { hidden = true } }
        screen.waitForIdle()
        assertTrue(engine.customView != null)
        // Back while the custom view is shown hides it: the callback is called and the engine
        // drops the view.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(hidden && engine.customView == null)
    }

    @Test fun addToHomeScreenPinsAShortcutThatOpensThePage() {
        launch()
        openPage("https://pin.example/")
        menu("Add to home screen")
        // Exactly one pinned shortcut, whose intent opens this page's URL in MainActivity.
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals(Uri.parse("https://pin.example/"), pinned.intent!!.data)
        assertEquals(MainActivity::class.java.name, pinned.intent!!.component!!.className)
    }

    @Test fun readAloudListsAndPreviewsVoicesFirstThenSpeaksThePagePausesResumesAndStops() {
        // The two voices differ only in name; the name is turned into a label such as "En us x abc
        // (Female)".
        val voice = Voice("en-us-x-abc#female_1", Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        val other = Voice("en-us-x-def#male_1", Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(voice)
        ShadowTextToSpeech.addVoice(other)
        val scenario = launch()
        val web = openPage("https://read.example/")
        // Voice settings, opened before anything was read, starts the engine and lists its voices.
        menu("Voice settings")
        // The stand-in engine finishes each sentence at once; here it is held to finish only when told.
        val engineTts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val tts = shadowOf(engineTts)
        // The listener is kept so the test can finish sentences itself through onDone.
        val progress = tts.utteranceProgressListener
        engineTts.setOnUtteranceProgressListener(null)
        // Reporting a successful init is what lets the app read the engine's voices and list them.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        screen.waitForIdle()
        // Test on the first voice speaks a fixed sample sentence in that voice.
        screen.onAllNodesWithText("Test")[0].performClick()
        assertEquals("This is how pages will sound in this voice." to voice, tts.lastSpokenText to tts.currentVoice)
        screen.onNodeWithText("En us x abc (Female)").performClick()
        assertEquals(voice.name, store.ttsVoiceName)
        // Reading that starts while another voice's sample plays is read in the chosen voice.
        screen.onAllNodesWithText("Test")[1].performClick()
        assertEquals(other, tts.currentVoice)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        screen.waitForIdle()
        menu("Read aloud")
        // Answers the app's page script with a title and the text as JSON; the text is split into
        // sentences and the first is spoken in the stored voice.
        answerScript(web, JSONObject().put("title", "Read").put("text", "First line. Second line.").toString())
        screen.waitForIdle()
        assertEquals("First line." to voice, tts.lastSpokenText to tts.currentVoice)
        screen.onNodeWithContentDescription("Pause").performClick()
        screen.onNodeWithText("Paused").assertExists()
        // Cleared so that the next check shows that Resume really speaks again.
        tts.clearLastSpokenText()
        // Resuming starts the current sentence over from its beginning.
        screen.onNodeWithContentDescription("Resume").performClick()
        assertEquals("First line.", tts.lastSpokenText)
        // Finishing the first sentence moves reading on to the second.
        progress.onDone("first")
        assertEquals("Second line.", tts.lastSpokenText)
        // A sample played while reading (the voice sheet is still open) pauses the reading, which resumes from that sentence.
        screen.onAllNodesWithText("Test")[1].performClick()
        screen.onNodeWithText("Paused").assertExists()
        screen.onNodeWithContentDescription("Resume").performClick()
        // After the sample, reading resumes from the same sentence and switches back to the chosen
        // voice.
        assertEquals("Second line." to voice, tts.lastSpokenText to tts.currentVoice)
        screen.onNodeWithContentDescription("Stop").performClick()
        // Stop removes the reading bar.
        screen.onNodeWithText("Reading aloud…").assertDoesNotExist()
    }

    @Test fun savedPasswordsAddShareAndRemove() {
        launch()
        openPage("https://vault.example/")
        menu("Saved passwords")
        screen.onNodeWithContentDescription("Add").performClick()
        // Each value goes into the first text field that is still empty, so site, user name and
        // password are filled in that order.
        listOf("mail.example", "ann", "secret").forEach { value ->
            screen.onAllNodes(hasSetTextAction() and hasText(""))[0].performTextInput(value)
        }
        // The last toggle in the add form is the AI permission, which is saved as true.
        screen.onAllNodes(isToggleable()).fetchSemanticsNodes().size.let { screen.onAllNodes(isToggleable())[it - 1].performClick() }
        screen.onNodeWithText("Save").performClick()
        val vault = InterwebVault.getInstance(app)
        // The summary holds the site, the user name and the AI flag, but not the password.
        assertEquals(listOf(InterwebVault.Summary("mail.example", "ann", true)), vault.summaries())
        screen.onNodeWithText("ann").assertExists()
        // The first toggle in the list turns off the AI permission of the saved entry.
        screen.onAllNodes(isToggleable())[0].performClick()
        assertFalse(vault.all().single().allowAi)
        screen.onNodeWithContentDescription("Delete").performClick()
        assertTrue(vault.all().isEmpty())
    }

    @Test fun agentControlsStartThePortShowTheActivityAndTheLog() {
        launch()
        menu("Agent controls")
        // Picking a mode other than Off starts the control server.
        screen.onNodeWithText("Research only").performClick()
        val server = AgentControlHolder.server(app, engine)
        assertTrue(server.running)
        // The screen shows the adb forward command with the server's port on both sides.
        screen.onNodeWithText("adb forward tcp:${server.port} tcp:${server.port}").assertExists()
        // The HTTP call blocks until the tool is done, and the tool's work runs on the main
        // looper, so the call runs on another thread while the looper keeps turning.
        val (status, reply) = whileMainRuns { http(server.port, "POST", "/call", server.token, JSONObject().put("tool", "tab_list")) }
        assertEquals(200 to true, status to reply.getBoolean("ok"))
        screen.onNodeWithText("tab_list").assertExists()
        screen.onNodeWithText("View persistent log (AGENTS.md)").performScrollTo().performClick()
        // The persistent log records the call as the tool name in backticks followed by "→ ok".
        screen.onNode(hasText("`tab_list` → ok", substring = true)).assertExists()
        screen.onNodeWithText("Clear").performClick()
        assertTrue("No activity yet" in AgentLog.readAll(app))
        screen.onNodeWithText("Off").performClick()
        assertFalse(server.running)
    }

    @Test fun askModeWaitsForTheUserAndRemembersAlwaysAllow() {
        store.agentMode = "ASK"
        launch()
        openPage("https://ask.example/")
        val server = AgentControlHolder.server(app, engine)
        assertTrue(server.running)
        // Both tools are called with the same args; level 3 is what set_shield is expected to
        // store.
        val call = { tool: String -> http(server.port, "POST", "/call", server.token, JSONObject().put("tool", tool).put("args", JSONObject().put("level", 3))) }
        var asked = 0
        // Each turn of the loop checks for the agent prompt and answers Always allow; asked counts
        // how often the prompt was seen.
        val first = whileMainRuns({
            if (screen.onAllNodes(hasText("Agent wants to: set_shield")).fetchSemanticsNodes().isNotEmpty()) {
                asked++
                screen.onNodeWithText("Always allow").performClick()
            }
        }) { call("set_shield") }
        // Exactly one prompt was answered, and the call then succeeded.
        assertEquals(1 to true, asked to first.second.getBoolean("ok"))
        assertEquals(3, store.shieldLevel)
        // No step answers prompts here, so this call can only succeed if Always allow was
        // remembered for set_shield.
        assertTrue(whileMainRuns { call("set_shield") }.second.getBoolean("ok"))
        // Always allow covered only set_shield, so clear_site_data prompts again; Deny gives 403
        // with the refusal message.
        val denied = whileMainRuns({
            if (screen.onAllNodes(hasText("Agent wants to: clear_site_data")).fetchSemanticsNodes().isNotEmpty()) {
                screen.onNodeWithText("Deny").performClick()
            }
        }) { call("clear_site_data") }
        assertEquals(403 to "The user declined.", denied.first to denied.second.getString("error"))
    }
}
