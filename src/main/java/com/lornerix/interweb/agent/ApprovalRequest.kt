package com.lornerix.interweb.agent

/**
 * A write call waiting, in Ask mode, for the user to allow or deny it.
 */
data class ApprovalRequest(
    val id: String,
    val tool: String,
    val client: String,
    val detail: String,
    val host: String,
    val requestedAt: Long,
)
