package com.lornerix.interweb.engine

/** The search engines the address bar and start page can send a query to; `{q}` is the query. */
enum class InterwebSearchEngine(val label: String, val template: String) {
    GOOGLE("Google", "https://www.google.com/search?q={q}"),
    DUCKDUCKGO("DuckDuckGo", "https://duckduckgo.com/?q={q}"),
    BING("Bing", "https://www.bing.com/search?q={q}"),
    BRAVE("Brave", "https://search.brave.com/search?q={q}");

    companion object {
        // The store saves the enum name; a missing or unknown one falls back to Google.
        fun fromId(id: String?): InterwebSearchEngine = entries.firstOrNull { it.name == id } ?: GOOGLE
    }
}
