package com.lornerix.interweb.agent

/**
 * The broker's answer to one agent call: run it, the user declined it, or the mode refuses it.
 */
enum class Decision { ALLOW, DENY, REFUSE }
