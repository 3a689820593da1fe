/*
 * Drives the app's Cargo sheet through Compose while separate JVM processes run
 * stubs/CargoSender.java on loopback. Each test resets the singletons, launches MainActivity and
 * opens Cargo. share() starts a sender and reads its address and code, find() types them in and
 * waits for a text, and receive() waits for the sheet to return to Find. Results are read from
 * CargoStore and the stored files.
 */
package com.lornerix.interweb

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lornerix.interweb.ui.CargoStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cargo through its sheet, against the sender stand-in in stubs/ on this machine. */
@RunWith(RobolectricTestRunner::class)
class CargoSheetTest {
    /**
     * This rule starts no activity itself; it searches the one launched in openCargo.
     */
    @get:Rule val screen = createEmptyComposeRule()

    @Before fun openCargo() {
        resetApp()
        launch()
        screen.onNodeWithContentDescription("Menu").performClick()
        screen.onNodeWithText("Cargo").performClick()
    }

    /**
     * A sender keeps serving after printing its line, so each is kept here to be destroyed after
     * the test.
     */
    private val senders = mutableListOf<Process>()

    @After fun stopSenders() = senders.forEach { it.destroy() }

    /** Starts the sender with [args]; returns the address and the code it prints. */
    private fun share(vararg args: String): Pair<String, String> {
        // The JDK running the tests runs the sender as a single source file, found relative to the
        // working directory.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val sender = ProcessBuilder(listOf(java, "stubs/CargoSender.java") + args).start().also { senders += it }
        val line = sender.inputStream.bufferedReader().readLine()
        return line.substringBefore(" ·") to line.substringAfter("· ")
    }

    private fun find(address: String, code: String, then: String) {
        // The sheet's address and code are the last two fields, after the browser's own.
        val fields = screen.onAllNodes(hasSetTextAction())
        // With fewer than two text fields the index below goes negative and the lookup fails.
        val count = fields.fetchSemanticsNodes().size
        fields[count - 2].performTextInput(address)
        fields[count - 1].performTextInput(code)
        screen.onNodeWithText("Find").performClick()
        screen.waitUntil(10_000) { screen.onAllNodes(hasText(then, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun receive() {
        screen.onNodeWithText("Receive").performClick()
        screen.waitUntil(10_000) { screen.onAllNodes(hasText("Receive")).fetchSemanticsNodes().isEmpty() && screen.onAllNodes(hasText("Find")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun receivesAFileAndATextThenOpensAndDeletes() {
        val file = File.createTempFile("notes", ".txt").apply { writeText("cargo body") }
        val (address, code) = share(file.path)
        find(address, code, file.name)
        receive()
        val received = CargoStore(app).list().single()
        assertEquals("cargo body", File(received.localFilePath!!).readText())

        val (textAddress, textCode) = share("--text", "Meet at noon")
        find(textAddress, textCode, "Meet at noon")
        receive()
        // The newest item comes first, so the later text precedes the file.
        assertEquals(listOf("text", "file"), CargoStore(app).list().map { it.type })
        screen.onNodeWithText("Meet at noon").assertExists()

        screen.onNodeWithText(file.name).performClick()
        val opened = shadowOf(app as Application).nextStartedActivity
        assertEquals("content://com.lornerix.interweb.fileprovider/cargo/${file.name}", opened.data.toString())
        // Given that order, the second Delete button belongs to the file's row.
        screen.onAllNodesWithContentDescription("Delete")[1].performClick()
        assertEquals(listOf("text"), CargoStore(app).list().map { it.type })
        assertFalse(File(received.localFilePath!!).exists())

        // A second file under a name already received is kept beside the first, not written over it.
        repeat(2) { i -> file.writeText("body $i"); share(file.path).let { (at, code) -> find(at, code, "Receive"); receive() } }
        // Both bodies survive under the same name, newest first: "body 1" was received after "body
        // 0".
        assertEquals(listOf("body 1", "body 0"), CargoStore(app).list().filter { it.type == "file" }.map { File(it.localFilePath!!).readText() })
    }

    @Test fun anUnknownCodeShowsTheError() {
        val (address, _) = share("--text", "hello")
        // NOPE42 contains an O, which the sender's alphabet lacks, so it never matches a printed
        // code and the sender answers 404.
        find(address, "NOPE42", "Couldn't find that")
    }
}
