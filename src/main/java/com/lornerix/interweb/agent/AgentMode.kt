package com.lornerix.interweb.agent

/**
 * Agent-control mode (see [AgentPermissionBroker.check]).
 */
enum class AgentMode {
    /** Everything refused. */
    OFF,

    /** Read tools only; every write tool is refused. */
    RESEARCH,

    /** The full action surface; a mutating call pauses for a yes/no on the device. */
    ASK,

    /** The full action surface with no per-action prompt. */
    AUTOPILOT,
}
