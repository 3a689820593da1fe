/*
 * Runs a script in a WebView from any coroutine, switching to the main thread and suspending until
 * EvalJsCallback supplies the decoded result.
 */
package com.lornerix.interweb.agent

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Suspending `evaluateJavascript`. */
internal suspend fun evalJs(view: WebView, script: String): String? =
    withContext(Dispatchers.Main) {
        // No cancellation handler is registered, so cancelling the caller leaves the already-sent
        // script running.
        suspendCancellableCoroutine { cont ->
            view.evaluateJavascript(script, EvalJsCallback(this, cont))
        }
    }
