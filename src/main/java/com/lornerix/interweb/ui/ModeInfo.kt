package com.lornerix.interweb.ui

import com.lornerix.interweb.agent.AgentMode

/**
 * An agent mode as the agent-controls sheet lists it: its label and what it lets an agent do.
 */
internal data class ModeInfo(val mode: AgentMode, val label: String, val blurb: String)
