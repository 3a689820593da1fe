/*
 * Holds one composable RowScope label, "Test" at 12 sp, created once so callers reuse the same
 * lambda.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsReadAloudUi {
  internal val testLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Test", fontSize = 12.sp)
  }
}
