package com.lornerix.interweb.agent

/**
 * Whether a tool only reads (allowed from Research mode up) or acts (Ask or Autopilot only).
 */
enum class ToolKind { READ, WRITE }
