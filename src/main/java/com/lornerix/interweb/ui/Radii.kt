/*
 * Holds a fixed scale of three corner radii in dp, smallest to largest.
 */
package com.lornerix.interweb.ui

import androidx.compose.ui.unit.dp

/** Corner scale. */
object Radii {
    val sm = 12.dp
    val lg = 18.dp
    val xl = 24.dp
}
