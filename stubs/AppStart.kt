/*
 * The start under Robolectric, the app's host here: launches MainActivity with the stand-ins of AppHost and
 * prints what the screen shows. Then it reads commands from standard input, one a line, and prints the
 * screen after each:
 *   tap <text>            taps the button, tab or row that shows the text (else the icon so described),
 *                         the topmost one where several do, as in a dialog
 *   type <label> <text>   sets the text of the field with that label
 *   back                  presses back
 *   contact <name> <phone> [<email>]
 *                         adds a contact to the phone's store, as the phone's own contacts app would
 */
package com.ak.contacts.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ak.contacts.MainActivity
import com.ak.contacts.model.Contact
import com.ak.contacts.util.ContactManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHost.prepare()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            println(settledScreen())
            generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                val command = line.substringBefore(' ')
                val argument = line.substringAfter(' ', "")
                when (command) {
                    "tap" -> compose.tap(argument)
                    "type" -> compose.type(argument.substringBefore(' '), argument.substringAfter(' ', ""))
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "contact" -> argument.split(' ').let { words ->
                        ContactManager(RuntimeEnvironment.getApplication())
                            .addContacts(listOf(Contact(words[0], words[1], words.getOrNull(2))))
                    }
                    else -> println("unknown command: $line")
                }
                println("> $line\n${settledScreen()}")
            }
        }
    }

    // Waits until nothing loads and the screen stops changing, for answers from the server stand-in, and
    // returns its texts.
    private fun settledScreen(): String {
        var shown = ""
        repeat(50) {
            compose.waitForIdle()
            val now = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
                .flatMap { texts(it) }.joinToString("\n")
            val loading = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()
            if (now == shown && !loading) return now
            shown = now
            Thread.sleep(100)
        }
        return shown
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        ).filter { it.isNotBlank() }
        return own + node.children.flatMap { texts(it) }
    }
}

// What shows the text, else the icon so described; the topmost one where several do, as in a dialog.
fun SemanticsNodeInteractionsProvider.tap(text: String) = listOf(hasText(text), hasContentDescription(text))
    .map { onAllNodes(it and hasClickAction()) }
    .first { it.fetchSemanticsNodes().isNotEmpty() }.onLast().performClick()

fun SemanticsNodeInteractionsProvider.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
