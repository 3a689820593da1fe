package com.lornerix.interweb.engine

/** A Shield level together with the label and blurb shown for it. */
data class ShieldLevelSpec(val level: Int, val label: String, val blurb: String)
