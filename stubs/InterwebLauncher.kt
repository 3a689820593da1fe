// Starts Interweb under Robolectric as Android's launcher would (MAIN / LAUNCHER, with the
// stand-ins of stubs/ installed) and prints what the screen shows, as its Compose semantics tree:
// first the terms, then, past their button, the browser.
//   mvn -q test -Dtest=InterwebLauncher -Dsurefire.failIfNoSpecifiedTests=false
package com.lornerix.interweb.stubs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.lornerix.interweb.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterwebLauncher {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        screen.waitForIdle()
        println(screen.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        screen.onNodeWithText("Agree & Continue").performClick()
        screen.waitForIdle()
        println(screen.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
