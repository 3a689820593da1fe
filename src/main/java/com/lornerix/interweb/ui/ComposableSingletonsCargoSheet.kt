package com.lornerix.interweb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped label content for the cargo sheet, held as single object-level values.
 */
internal object ComposableSingletonsCargoSheet {
  internal val `lambda$262892626` : @Composable() (RowScope.() -> Unit) =  @Composable {
    Text(text = "Find")
  }
  internal val `lambda$_1685194166` : @Composable() (RowScope.() -> Unit) =  @Composable {
    Text(text = "Download")
  }
}
