package com.lornerix.interweb.engine

import android.content.Context

// Shared Read Aloud instance (one TTS engine for the whole app).
object ReadAloudHolder {
    @Volatile private var instance: ReadAloud? = null

    fun get(context: Context): ReadAloud =
        instance ?: synchronized(this) {
            instance ?: ReadAloud(
                context.applicationContext,
                InterwebStore.getInstance(context),
            ).also { instance = it }
        }
}
