/*
 * Read Aloud playback states: idle, reading, or paused until resumed.
 */
package com.lornerix.interweb.engine

enum class ReadAloudState { IDLE, SPEAKING, PAUSED }
