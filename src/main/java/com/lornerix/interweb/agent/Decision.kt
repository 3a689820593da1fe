package com.lornerix.interweb.agent

/**
 * Adding a constant forces every exhaustive when over Decision to handle it.
 */
enum class Decision { ALLOW, DENY, REFUSE }
