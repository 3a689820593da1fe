package com.lornerix.interweb.agent

/**
 * Adding a constant forces every exhaustive when over ToolKind to handle it.
 */
enum class ToolKind { READ, WRITE }
