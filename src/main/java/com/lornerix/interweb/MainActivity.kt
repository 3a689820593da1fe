/*
 * Hosts the browser screen and connects the engine to Android's activity results. A VIEW intent's
 * url is put into PendingUrl both when the activity is created and on each later intent. The
 * engine is restored before the screen is set. The engine's file-chooser and permission requests
 * are sent through launchers that are registered as fields, before the activity starts.
 */
package com.lornerix.interweb

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.PendingUrl
import com.lornerix.interweb.ui.InterwebApp

/** The launcher activity: the browser screen, and the url of a VIEW intent (a link or a home-screen shortcut). */
class MainActivity : ComponentActivity() {

    private val engine by lazy { InterwebEngine.getInstance(this) }

    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        engine.onFileChooserResult(it.resultCode, it.data)
    }

    /**
     * Only one callback is kept, so a later request replaces an earlier one that has not been
     * answered.
     */
    private var onPermissionResult: ((Boolean) -> Unit)? = null
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onPermissionResult?.invoke(result.isNotEmpty() && result.values.all { it })
        onPermissionResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeUrl(intent)
        engine.restore()
        engine.onRequestFileChooser = { fileChooser.launch(it) }
        engine.onRequestPermissions = { permissions, onResult ->
            onPermissionResult = onResult
            permissionRequest.launch(permissions)
        }
        setContent { InterwebApp(engine) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeUrl(intent)
    }

    private fun takeUrl(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let { PendingUrl.value = it }
    }
}
