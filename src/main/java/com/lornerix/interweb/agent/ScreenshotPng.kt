package com.lornerix.interweb.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Renders the visible WebView surface to a PNG. Returns null while the view has no size yet. */
internal suspend fun screenshotPng(view: WebView): ByteArray? = withContext(Dispatchers.Main) {
    // createBitmap throws on zero width or height, so return before the view has been laid out.
    if (view.width == 0 || view.height == 0) return@withContext null
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect. The bitmap is recycled only after
    // its pixels are written to out.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    bmp.recycle()
    out.toByteArray()
}
