/*
 * Checks that the started MainActivity's first screen shows the menu button, all six tab labels
 * and the prompt to sign in before publishing.
 */
package pt.veltetra.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstScreenShowsTheBarsAndTheFeed() {
        ui.onNodeWithContentDescription("Menu").assertExists()
        for (label in listOf("Início", "Agenda", "Edições", "Alertas", "Chat", "Conta")) ui.onNodeWithText(label).assertExists()
        ui.onNodeWithText("Entra ou cria conta no menu (☰) para publicares.").assertExists()
    }
}
