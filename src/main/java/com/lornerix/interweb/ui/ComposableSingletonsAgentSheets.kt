package com.lornerix.interweb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped label lambdas for the agent sheets, each one fixed instance created once with this
 * object.
 */
internal object ComposableSingletonsAgentSheets {
  internal val `lambda$643515449` : @Composable() (RowScope.() -> Unit) =  @Composable {
    Text(text = "Allow")
  }
  internal val `lambda$_448466974` : @Composable() (RowScope.() -> Unit) =  @Composable {
    Text(text = "Always for this site")
  }
  internal val `lambda$_1001320200` : @Composable() (RowScope.() -> Unit) =  @Composable {
    Text(text = "Save")
  }
}
