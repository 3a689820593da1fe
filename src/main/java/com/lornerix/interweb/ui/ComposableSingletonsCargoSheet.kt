/*
 * Holds the "Find" and "Download" text labels as composable RowScope lambdas, created once so the
 * same instances can be reused.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCargoSheet {
  internal val findLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Find")
  }
  internal val downloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Download")
  }
}
