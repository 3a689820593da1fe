package com.lornerix.interweb.agent

/**
 * One tool in the agent-control tool surface.
 */
data class AgentToolSpec(
    val name: String,
    val kind: ToolKind,
    /** One-line description of the tool. */
    val summary: String,
)
