package com.lornerix.interweb.ui

import com.lornerix.interweb.agent.AgentMode

/**
 * As a data class, two entries are equal only when mode, label and blurb all match.
 */
internal data class ModeInfo(val mode: AgentMode, val label: String, val blurb: String)
