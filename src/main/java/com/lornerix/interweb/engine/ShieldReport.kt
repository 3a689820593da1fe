package com.lornerix.interweb.engine

/** Snapshot of Shield activity for a host. */
data class ShieldReport(
    val blocked: Int,
    val top: List<Pair<String, Int>>,
    val level: Int,
    val pausedHere: Boolean,
    val host: String
)
