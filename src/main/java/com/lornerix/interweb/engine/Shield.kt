package com.lornerix.interweb.engine

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * The ad and tracker Shield. Requests are checked against the blocklist that ships inside the app
 * (read once, never fetched), by the level the user picked (1 .. 5, store.shieldLevel), and
 * counted per tab until the tab's next page starts.
 */
class Shield(private val store: InterwebStore) {

    // host -> the lowest level that blocks it, read once from the list beside this class.
    private val blocklist: Map<String, Int> by lazy {
        runCatching {
            Shield::class.java.getResourceAsStream(BLOCKLIST)!!.bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .mapNotNull { line ->
                        val parts = line.split(Regex("\\s+"), limit = 2)
                        parts.getOrNull(1)?.let { host -> parts[0].toIntOrNull()?.let { host.lowercase() to it } }
                    }
                    .toMap()
            }
        }.getOrDefault(emptyMap())
    }

    // tabId -> blocked host -> count. shouldInterceptRequest runs off the main thread.
    private val blocked = ConcurrentHashMap<String, ConcurrentHashMap<String, Int>>()

    fun shouldBlock(request: WebResourceRequest, pageHost: String?): Boolean {
        // The page itself is never blocked, and a paused site gets no blocking at all.
        if (request.isForMainFrame) return false
        if (pageHost != null && pageHost in store.shieldPausedHosts()) return false
        val host = request.url.host?.lowercase() ?: return false
        if (pageHost != null && sameSite(host, pageHost)) return false
        val level = store.shieldLevel
        val listed = listedLevel(host)
        return when {
            listed != null && listed <= level -> true
            level >= 4 && TRACKING_NAME.containsMatchIn(host) -> true
            level >= 5 -> true
            else -> false
        }
    }

    fun count(tabId: String, host: String) {
        blocked.getOrPut(tabId) { ConcurrentHashMap() }.merge(host, 1, Int::plus)
    }

    // An empty body: the page sees the request succeed with nothing in it.
    fun blockedResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    fun reset(tabId: String) {
        blocked.remove(tabId)
    }

    /** A script that hides common ad slots, from level 2 up; null where the Shield is paused. */
    fun cosmeticScript(host: String): String? {
        if (store.shieldLevel < 2 || host in store.shieldPausedHosts()) return null
        val css = JSONArray().put(AD_SELECTORS.joinToString(",") + "{display:none !important}").toString()
        return "(function(){var s=document.createElement('style');s.textContent=$css[0];" +
            "(document.head||document.documentElement).appendChild(s);})();"
    }

    fun report(tabId: String, host: String): ShieldReport {
        val counts = blocked[tabId].orEmpty()
        return ShieldReport(
            blocked = counts.values.sum(),
            top = counts.entries.sortedByDescending { it.value }.take(8).map { it.key to it.value },
            level = store.shieldLevel,
            pausedHere = host in store.shieldPausedHosts(),
            host = host,
        )
    }

    private fun listedLevel(host: String): Int? {
        var candidate = host
        while (true) {
            blocklist[candidate]?.let { return it }
            candidate = candidate.substringAfter('.', "")
            if (!candidate.contains('.')) return null
        }
    }

    companion object {
        private const val BLOCKLIST = "shield_blocklist.txt"

        private val TRACKING_NAME = Regex("(^|[.-])(ads?|adserver|track(er|ing)?|analytics|pixel|metrics|telemetry|beacon)[.-]")

        private val AD_SELECTORS = listOf(
            ".adsbygoogle", "[id^=\"google_ads\"]", "[id^=\"div-gpt-ad\"]", "iframe[src*=\"doubleclick.net\"]",
            ".ad-slot", ".ad-banner", "[data-ad-slot]",
        )

        val LEVELS = listOf(
            ShieldLevelSpec(1, "Ads", "Blocks requests to known ad servers on other sites."),
            ShieldLevelSpec(2, "Ads and trackers", "Also blocks known trackers and analytics, and hides common ad slots on the page."),
            ShieldLevelSpec(3, "Social and fingerprinting", "Also blocks social-network widgets and pixels, and fingerprinting services."),
            ShieldLevelSpec(4, "Strict", "Also blocks other sites whose names mark them as ad, tracking or analytics hosts."),
            ShieldLevelSpec(5, "Lockdown", "Blocks every request to another site than the page's own. Many pages break."),
        )

        // Same site: one host is the other or a subdomain of it, or both share the last two labels.
        private fun sameSite(a: String, b: String): Boolean =
            a == b || a.endsWith(".$b") || b.endsWith(".$a") ||
                a.split('.').takeLast(2) == b.split('.').takeLast(2)
    }
}
