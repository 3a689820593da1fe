/*
 * Holds three fixed text labels as composable RowScope lambdas in an object, so each is created
 * once and can be reused as row content.
 */
package com.lornerix.interweb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAgentSheets {
  internal val allowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Allow")
  }
  internal val alwaysForThisSiteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Always for this site")
  }
  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
  }
}
