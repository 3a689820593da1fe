package com.lornerix.interweb.engine

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject

/** Downloads from the page: plain urls through Android's DownloadManager, data: and blob: urls saved here. */
object InterwebDownloads {

    /**
     * Saves a url the way its scheme needs: a blob: url through a script in the page that holds it,
     * a data: url decoded here, anything else through DownloadManager with the page as referer.
     */
    fun start(context: Context, view: WebView?, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        when {
            url.startsWith("blob:") -> view?.evaluateJavascript(blobDownloadScript(url, mimeType ?: "application/octet-stream"), null)
            url.startsWith("data:") -> saveDataUrl(context, url, null)
            else -> enqueue(context, url, userAgent, contentDisposition, mimeType, view?.url)
        }
    }

    /** Hands the url to DownloadManager with the page's cookies; returns the download id. */
    fun enqueue(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        referer: String?,
    ): Long {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
            if (!referer.isNullOrBlank()) addRequestHeader("Referer", referer)
            if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }

    /**
     * Decodes a data: url (base64 or percent-encoded) into the Downloads folder and returns the
     * file, or null when the url is not a data url.
     */
    fun saveDataUrl(context: Context, dataUrl: String, suggestedName: String?): File? {
        if (!dataUrl.startsWith("data:")) return null
        val header = dataUrl.substring(5).substringBefore(',')
        val payload = dataUrl.substringAfter(',', "")
        val mime = header.substringBefore(';').ifBlank { "text/plain" }
        val bytes = if (header.split(';').contains("base64")) {
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").toByteArray(Charsets.UTF_8)
        }
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        val name = suggestedName?.takeIf { it.isNotBlank() }
            ?: ("download_${System.currentTimeMillis()}" + (extension?.let { ".$it" } ?: ""))
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        return File(dir, name.substringAfterLast('/')).apply { writeBytes(bytes) }
    }

    /** JavaScript that reads a blob: url and hands it, as a data url, to the LornerixBlob bridge. */
    fun blobDownloadScript(url: String, mimeType: String): String {
        val u = JSONObject.quote(url)
        val m = JSONObject.quote(mimeType)
        return """
            (function(){
              fetch($u).then(function(r){ return r.blob(); }).then(function(b){
                var reader = new FileReader();
                reader.onloadend = function(){ LornerixBlob.receive(reader.result, $m); };
                reader.readAsDataURL(b);
              });
            })();
        """.trimIndent()
    }
}
