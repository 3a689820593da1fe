package com.lornerix.interweb.engine

import android.net.Uri

/** True when the url's path ends in .pdf, whatever the case; the query and fragment don't count. */
fun looksLikePdfUrl(url: String): Boolean =
    runCatching { Uri.parse(url).path?.endsWith(".pdf", ignoreCase = true) == true }.getOrDefault(false)
