/*
 * Drives the Agenda, Edições and drawer screens of the app that AppTest launches, by querying
 * Compose semantics nodes. Results are then checked in Repository state, in node positions, in the
 * pushes recorded by SiteApi and in the intents the activity started. Each test signs in through
 * AppTest helpers before touching the UI. unique keeps titles apart from data that other tests
 * left in the shared sandbox.
 */
package pt.veltetra.app

import android.content.Intent
import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.veltetra.app.data.Repository
import site.SiteApi

class AgendaTest : AppTest() {
    /**
     * Takes the last clickable node with the text, so the deepest or latest of several matching
     * buttons is the one clicked.
     */
    private fun click(text: String) = ui.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))
    private fun scrollTo(text: String) = ui.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text))
    /**
     * The vertical position in the root is used to compare list order: a smaller y is higher on
     * screen.
     */
    private fun y(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun publish(title: String, date: String, place: String) {
        field("Título do evento").performTextInput(title)
        field("Data e hora").performTextInput(date)
        field("Local").performTextInput(place)
        click("Publicar")
    }

    @Test
    fun adminAnnouncesEventsNewestFirst() {
        val uid = admin(unique("adm"))
        click("Agenda")
        val t1 = unique("Concerto"); val t2 = unique("Feira")
        // The place is a single space, so nothing is stored, and the typed title stays in its
        // field; only the place has to be filled again.
        publish(t1, "20h30 sáb", " ")
        assertTrue(Repository.events.value.none { it.title == t1 })
        field("Título do evento").assert(hasText(t1))
        field("Local").performTextReplacement("Aula Magna")
        click("Publicar")
        // A successful publish clears all three fields.
        for (l in listOf("Título do evento", "Data e hora", "Local")) field(l).assertTextEquals(l, "")
        publish(t2, "domingo", "Jardim")
        scrollTo(t1)
        // t2 was published later and must sit above t1.
        assertTrue(y(t2) < y(t1))
        // The expected push body upper-cases the date and joins it to the place with a middle dot.
        val push = SiteApi.Push("push", uid, mapOf("title" to "Novo evento: $t1", "body" to "20H30 SÁB · Aula Magna"))
        // The push arrives asynchronously, so the test polls up to 50 times at 100 ms each, about
        // five seconds, before the final check.
        repeat(50) { if (push !in SiteApi.pushes) Thread.sleep(100) }
        assertTrue(push in SiteApi.pushes)
    }

    @Test
    fun adminDeletesOnlyAfterConfirmingAndOthersCannotAnnounce() {
        admin(unique("adm"))
        val t = unique("Tertulia")
        Repository.announce(t, "sexta", "Café")
        click("Agenda")
        scrollTo(t)
        // Matches only the delete button in the same row as this event.
        val apagar = hasText("Apagar") and hasAnySibling(hasText(t))
        ui.onNode(apagar).performClick()
        // The first attempt is cancelled, so the confirmation dialog is shown to guard the delete
        // before the second attempt confirms it.
        click("Cancelar")
        ui.onNode(apagar).performClick()
        // The dialog-ancestor condition hits the confirm button rather than the row button with
        // the same text.
        ui.onNode(hasText("Apagar") and hasAnyAncestor(isDialog())).performClick()
        ui.onNodeWithText(t).assertDoesNotExist()
        assertTrue(Repository.events.value.none { it.title == t })
        // A freshly registered ordinary user sees a notice instead of the form and no delete
        // buttons.
        register(unique("ana"))
        ui.onNodeWithText("Só o admin pode anunciar eventos.").assertExists()
        ui.onNodeWithText("Publicar").assertDoesNotExist()
        ui.onAllNodesWithText("Apagar").assertCountEquals(0)
    }

    @Test
    fun edicoesOpensTheSite() {
        click("Edições")
        click("Abrir o site")
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://magazine-site.example", i.action to i.dataString)
    }

    @Test
    fun drawerOpensSiteAndInstagramOrSaysItCannot() {
        ui.onNodeWithContentDescription("Menu").performClick()
        click("Website")
        assertEquals("https://site.example", shadowOf(activity).nextStartedActivity.dataString)
        click("Instagram")
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.instagram.com/example_profile/", i.action to i.dataString)
        shadowOf(activity.application).checkActivities(true) // nothing resolves ACTION_VIEW now
        click("Website")
        // With nothing resolving the view intent, the click shows a toast instead of starting an
        // activity.
        assertEquals("Não foi possível abrir o link", ShadowToast.getTextOfLatestToast())
    }
}
