package com.lornerix.interweb.agent

/**
 * Data class, so equality and hashCode compare all six fields, including requestedAt.
 */
data class ApprovalRequest(
    val id: String,
    val tool: String,
    val client: String,
    val detail: String,
    val host: String,
    val requestedAt: Long,
)
