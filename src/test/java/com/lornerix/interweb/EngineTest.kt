/*
 * Checks engine rules on a Robolectric WebView and on plain helpers. The Shield test raises
 * store.shieldLevel step by step and feeds requests straight into the tab's WebViewClient,
 * counting any non-null shouldInterceptRequest response as a block. The other tests call
 * looksLikePdfUrl, fromId and saveDataUrl directly.
 */
package com.lornerix.interweb

import com.lornerix.interweb.engine.InterwebDownloads
import com.lornerix.interweb.engine.InterwebSearchEngine
import com.lornerix.interweb.engine.looksLikePdfUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the engine's jobs rest on: the Shield's levels, PDF links, search engine ids, data urls. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Before fun fresh() = resetApp()

    @Test fun shieldBlocksOtherSitesByLevelAndNothingOnAPausedSite() {
        val tab = engine.newTab("https://news.example/")
        val web = engine.webViewFor(app, tab)
        playPage(web, "https://news.example/")
        val client = shadowOf(web).webViewClient
        fun blocked(url: String, mainFrame: Boolean = false) = client.shouldInterceptRequest(web, request(url, mainFrame)) != null

        store.shieldLevel = 1
        assertTrue(blocked("https://ads.doubleclick.net/x.js"))
        assertFalse(blocked("https://www.google-analytics.com/collect"))
        // A main-frame load of an ad domain is let through at level 1.
        assertFalse(blocked("https://doubleclick.net/", mainFrame = true))
        assertNull(engine.shield.cosmeticScript("news.example"))
        store.shieldLevel = 2
        assertTrue(blocked("https://www.google-analytics.com/collect"))
        assertFalse(blocked("https://metrics.unknown.example/hit"))
        // Level 2 still spares unknown hosts and subdomains of the page's own site.
        assertFalse(blocked("https://cdn.news.example/app.js"))
        store.shieldLevel = 4
        assertTrue(blocked("https://metrics.unknown.example/hit"))
        assertFalse(blocked("https://cdn.elsewhere.example/lib.js"))
        store.shieldLevel = 5
        // Level 5 blocks a third-party host that level 4 allowed, and it still spares the page's
        // own subdomains.
        assertTrue(blocked("https://cdn.elsewhere.example/lib.js"))
        assertFalse(blocked("https://static.news.example/lib.js"))
        // Only the four requests asserted blocked above are counted, one at each of levels 1, 2, 4
        // and 5; allowed ones add nothing.
        assertEquals(4, engine.shield.report(tab.id, "news.example").blocked)

        store.addShieldPause("news.example")
        assertFalse(blocked("https://ads.doubleclick.net/x.js"))
        assertNull(engine.shield.cosmeticScript("news.example"))
        shadowOf(web).webViewClient.onPageStarted(web, "https://news.example/next", null)
        // After the pause and a new page start, the tab's count reads zero again.
        assertEquals(0, engine.shield.report(tab.id, "news.example").blocked)
    }

    @Test fun pdfLinksAndSearchEngineIds() {
        // The path's extension is matched regardless of case, ignoring the query and the fragment;
        // "pdf" anywhere else doesn't count.
        assertTrue(looksLikePdfUrl("https://x.example/files/Report.PDF?download=1#page=2"))
        assertFalse(looksLikePdfUrl("https://x.example/pdf-guide"))
        assertFalse(looksLikePdfUrl("https://x.example/?file=a.pdf"))
        assertEquals(InterwebSearchEngine.GOOGLE, InterwebSearchEngine.fromId(null))
        // An unknown or null id falls back to GOOGLE.
        assertEquals(InterwebSearchEngine.GOOGLE, InterwebSearchEngine.fromId("ALTAVISTA"))
        assertEquals(InterwebSearchEngine.BRAVE, InterwebSearchEngine.fromId("BRAVE"))
    }

    @Test fun plainDataUrlsArePercentDecoded() {
        // %20 becomes a space, but "+" stays a plus, unlike in form decoding.
        assertEquals("a b+c", InterwebDownloads.saveDataUrl(app, "data:,a%20b+c", "note.txt")!!.readText())
        assertNull(InterwebDownloads.saveDataUrl(app, "https://x.example/a", null))
    }
}
