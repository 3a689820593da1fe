package com.lornerix.interweb

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lornerix.interweb.agent.AgentControlHolder
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebVault
import com.lornerix.interweb.engine.PendingUrl
import com.lornerix.interweb.engine.ReadAloudHolder
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Shared by the tests: a fresh app for each test, and playing the renderer's part for a WebView.

val app: Context get() = ApplicationProvider.getApplicationContext()
val store: InterwebStore get() = InterwebStore.getInstance(app)
val engine: InterwebEngine get() = InterwebEngine.getInstance(app)

/** The app's singletons outlive a Robolectric test; each test starts from none. */
fun resetApp() {
    AgentControlHolder.broker()?.let { runCatching { AgentControlHolder.server(app, engine).stop() } }
    listOf(
        InterwebEngine::class.java to "instance", InterwebStore::class.java to "instance",
        InterwebVault::class.java to "instance", ReadAloudHolder::class.java to "instance",
        AgentControlHolder::class.java to "serverInstance", AgentControlHolder::class.java to "brokerInstance",
    ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    PendingUrl.value = null
}

fun launch(acceptTerms: Boolean = true, intent: Intent? = null): ActivityScenario<MainActivity> {
    store.termsAccepted = acceptTerms
    return if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun activeWeb(): WebView = engine.active!!.webView!!

/** Plays a page load as the renderer would: started, in the history, finished. */
fun playPage(web: WebView, url: String) {
    val shadow = shadowOf(web)
    shadow.webViewClient.onPageStarted(web, url, null)
    shadow.pushEntryToHistory(url)
    shadow.webViewClient.onPageFinished(web, url)
    idleMain()
}

/** Answers the last script the page was given, as evaluateJavascript would: a JSON string literal. */
fun answerScript(web: WebView, result: String) {
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(result))
    idleMain()
}

/** A request as the renderer hands it to shouldInterceptRequest / shouldOverrideUrlLoading. */
fun request(url: String, mainFrame: Boolean = false) = object : android.webkit.WebResourceRequest {
    override fun getUrl(): android.net.Uri = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = mainFrame
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Runs [call] off the main thread while the main looper keeps turning (the app's Dispatchers.Main
 * work runs there), giving [step] a turn each time round, as a renderer or a user would act.
 */
fun <T> whileMainRuns(step: () -> Unit = {}, call: () -> T): T {
    val result = java.util.concurrent.CompletableFuture.supplyAsync(call)
    val deadline = System.currentTimeMillis() + 20_000
    while (!result.isDone) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // A frame's worth of time, so that Compose recomposes and lays out too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        step()
        Thread.sleep(5)
    }
    return result.get()
}

/** One HTTP request to the control port; returns the status and the JSON body. */
fun http(port: Int, method: String, path: String, token: String? = null, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Pair<Int, JSONObject> {
    val connection = java.net.URL("http://127.0.0.1:$port$path").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = method
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = connection.responseCode
    val text = (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    return status to JSONObject(text)
}
