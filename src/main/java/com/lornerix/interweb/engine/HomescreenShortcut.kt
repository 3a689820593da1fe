package com.lornerix.interweb.engine

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.lornerix.interweb.MainActivity
import com.lornerix.interweb.R

/** Pins the current page to the Android home screen as a launcher shortcut. Uses the request-pin
 *  API, with a label (page title, else host) and a favicon icon when available. The launch intent
 *  opens this URL in [MainActivity]. No-op if the launcher doesn't support pinned shortcuts. */
fun addToHomeScreen(context: Context, url: String, title: String, favicon: Bitmap?) {
    // Returns silently with no fallback, so the caller gets no signal that nothing was pinned.
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return
    val icon = favicon?.let { IconCompat.createWithBitmap(it) }
        ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)
    val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse(url)
        // NEW_TASK is needed when context is not an Activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // The label falls back from title to host to "Interweb", and the short label is cut to 20
    // characters.
    val label = title.takeIf { it.isNotBlank() } ?: LornerixBrowser.hostKey(url).ifBlank { "Interweb" }
    // A time-based ID makes every pin a new shortcut, even for the same URL.
    val shortcut = ShortcutInfoCompat.Builder(context, "iw_${System.currentTimeMillis()}")
        .setShortLabel(label.take(20))
        .setLongLabel(title.takeIf { it.isNotBlank() } ?: url)
        .setIcon(icon)
        .setIntent(intent)
        .build()
    // A null callback means no notice of whether the user accepted the pin.
    ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}
