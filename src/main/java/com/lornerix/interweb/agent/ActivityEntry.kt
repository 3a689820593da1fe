package com.lornerix.interweb.agent

/**
 * One recorded tool call made by an agent client.
 */
data class ActivityEntry(
    val id: String,
    val client: String,
    val tool: String,
    val outcome: String,
    val detail: String,
    val at: Long,
)
