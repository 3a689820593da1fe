/*
 * Turns address-bar input into a loadable URL or a search URL, tells the start page and http/https
 * URLs apart, hands links to other apps, and derives a host key for a URL.
 */
package com.lornerix.interweb.engine

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object LornerixBrowser {

    const val START_URL = "lornerix://start"

    // The only schemes treated as web URLs.
    private val WEB_SCHEMES = setOf("http", "https")

    fun isStartPage(url: String): Boolean =
        url.isBlank() || url.trim() == START_URL

    fun isWebUrl(url: String): Boolean {
        // The scheme is the text before the first colon, lowercased; input without a colon gets an
        // empty scheme, so "example.com" is not a web URL.
        val scheme = url.trim().substringBefore(":", "").lowercase()
        return scheme in WEB_SCHEMES
    }

    // Launches a link out to another app; shows a toast if none can handle it.
    fun openExternally(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // This flag lets a context that is not an Activity start the activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Nothing on this device can open that link", Toast.LENGTH_SHORT).show()
        } catch (e: SecurityException) {
            Toast.makeText(context, "Nothing on this device can open that link", Toast.LENGTH_SHORT).show()
        }
    }

    fun normalize(raw: String, searchTemplate: String = InterwebSearchEngine.GOOGLE.template): String {
        val input = raw.trim()
        if (input.isEmpty()) return ""
        if (input == START_URL) return input
        // Internal schemes pass through untouched.
        if (input.startsWith("about:") || input.startsWith("data:") || input.startsWith("file:")) {
            return input
        }
        if (isWebUrl(input)) return input
        // Bare host test: no spaces, and a dot that is not last with a letter after the final dot,
        // so "example.com/a" passes while "1.5" and "v2." go to search.
        val looksLikeUrl = !input.contains(' ') && input.contains('.') && !input.endsWith(".") &&
            input.substringAfterLast('.').firstOrNull()?.isLetter() == true
        // Replaces {q} with the percent-encoded input, so "cats dogs" becomes "cats%20dogs".
        return if (looksLikeUrl) "https://$input" else searchTemplate.replace("{q}", Uri.encode(input))
    }

    /**
     * A parse failure or a missing host gives an empty string.
     */
    fun hostKey(url: String): String =
        runCatching { Uri.parse(url).host?.removePrefix("www.") }.getOrNull().orEmpty()
}
