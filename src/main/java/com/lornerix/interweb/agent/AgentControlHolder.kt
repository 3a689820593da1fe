/*
 * Lazily builds one AgentControlServer per process under double-checked locking, wiring it to a
 * permission broker, tools and a mode supplier that rereads the stored agent mode on each call.
 * broker() returns null until server() has run once.
 */
package com.lornerix.interweb.agent

import android.content.Context
import com.lornerix.interweb.engine.InterwebEngine
import com.lornerix.interweb.engine.InterwebStore
import com.lornerix.interweb.engine.InterwebVault

/**
 * Process-scoped holder for the single [AgentControlServer] and its
 * [AgentPermissionBroker].
 */
object AgentControlHolder {
    @Volatile private var serverInstance: AgentControlServer? = null
    @Volatile private var brokerInstance: AgentPermissionBroker? = null

    fun server(context: Context, engine: InterwebEngine): AgentControlServer {
        serverInstance?.let { return it }
        synchronized(this) {
            // Rechecked inside the lock so that two threads racing past the first check still
            // create only one server.
            serverInstance?.let { return it }
            val ctx = context.applicationContext
            val store = InterwebStore.getInstance(ctx)
            val vault = InterwebVault.getInstance(ctx)
            // The lambda reads the store on every call, so mode changes take effect without
            // rebuilding the server.
            val mode: () -> AgentMode = { currentMode(store) }
            val broker = AgentPermissionBroker(mode)
            brokerInstance = broker
            val tools = AgentTools(engine, vault, ctx)
            val instance = AgentControlServer(ctx, mode, broker, tools)
            serverInstance = instance
            return instance
        }
    }

    fun broker(): AgentPermissionBroker? = brokerInstance

    // An unknown or unreadable stored mode falls back to OFF.
    private fun currentMode(store: InterwebStore): AgentMode = try {
        AgentMode.valueOf(store.agentMode)
    } catch (_: Throwable) {
        AgentMode.OFF
    }
}
