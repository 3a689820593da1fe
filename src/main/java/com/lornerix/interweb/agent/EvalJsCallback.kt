package com.lornerix.interweb.agent

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONTokener
import kotlin.coroutines.resume

/** `evaluateJavascript` delivers its result as a JSON-encoded string (a JSON scalar). Resumes [cont]
 *  with the decoded string, or with the raw value if it isn't a JSON string literal. */
internal class EvalJsCallback(
    private val scope: CoroutineScope,
    private val cont: CancellableContinuation<String?>,
) : ValueCallback<String> {
    override fun onReceiveValue(raw: String?) {
        // Non-string JSON results such as numbers, objects or null, and any parse failure, fall
        // back to the raw text.
        val decoded = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull()
            ?: raw
        cont.resume(decoded)
    }
}
