/*
 * Covers the Chat tab: the signed-out prompt, the list of conversations and followed people, name
 * search, a conversation dialog and its history limit. Messages are sent straight through
 * Repository.sendMessage as the signed-in user, and then the recipient's UI is checked. Unread
 * counts are read from MainViewModel.unreadChats because the badge itself exposes no semantics.
 * Conversation checks go through inDialog, so list rows with the same text are not matched.
 */
package pt.veltetra.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.veltetra.app.data.Repository
import pt.veltetra.app.ui.MainViewModel
import site.SiteApi

class ChatTest : AppTest() {
    private fun openChatTab() = ui.onNode(hasText("Chat") and hasClickAction()).performClick()
    private fun send(to: String, text: String) = runBlocking { assertTrue(Repository.sendMessage(to, text)) }
    private fun row(name: String) = ui.onNode(hasText(name) and hasClickAction())
    /**
     * Takes the second text of each clickable row that contains olá; in these rows that entry is
     * the other person's name, and rows without a message preview drop out.
     */
    private fun rowNames() = ui.onAllNodes(hasClickAction() and hasText("olá", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text][1].text }
    // The bar's badge shows this count (NavigationBarItem clears its icon's semantics).
    private fun unread() = ViewModelProvider.create(activity)[MainViewModel::class].unreadChats.value
    private fun inDialog(m: SemanticsMatcher) = ui.onNode(m and hasAnyAncestor(isDialog()))
    /**
     * The only editable node inside the open dialog, the message box.
     */
    private fun field() = inDialog(hasSetTextAction())

    @Test
    fun signedOutTabAsksToSignIn() {
        openChatTab()
        ui.onNodeWithText("Entra ou cria conta no menu (☰) para trocares mensagens.").assertExists()
    }

    @Test
    fun listShowsChatsNewestFirstThenFollowedPeopleAndCountsUnread() {
        val a = unique("Ana"); val b = unique("Bia"); val c = unique("Caio"); val d = unique("Duda")
        // a registers last, so a is signed in when the tab first opens.
        register(b); val cUid = register(c); val dUid = register(d); val aUid = register(a)
        openChatTab()
        ui.onNodeWithText("Ainda não tens conversas", substring = true).assertExists()
        login(b); send(aUid, "olá de b")
        login(c); send(aUid, "olá de c")
        // a follows c, who has already written, and d, who has not.
        login(a); runBlocking { for (u in listOf(cUid, dUid)) Repository.setFollow(u, true) }
        ui.waitForIdle()
        // c wrote after b, so c's chat comes first.
        assertEquals(listOf(c, b), rowNames())
        // Two conversations hold messages that a has not read.
        assertEquals(2, unread())
        ui.onNodeWithText("Pessoas que segues").assertExists()
        row(d).assert(hasText("Começar conversa"))
        // c appears once, so a followed person who already has a conversation is not listed again
        // under Pessoas que segues.
        ui.onAllNodesWithText(c).assertCountEquals(1)
        login(b); send(aUid, "olá outra vez")
        login(a); ui.waitForIdle()
        // A new message from b moves b's chat back to the top.
        assertEquals(listOf(b, c), rowNames())
    }

    @Test
    fun searchFindsOthersByNameStartAndOpensTheirProfile() {
        // Three names share the prefix p; the one ending in me is registered last, is the
        // signed-in user, and is left out of the results.
        val p = unique("q"); register(p + "xa"); register(p + "xb"); register(p + "me")
        openChatTab()
        val search = ui.onNode(hasSetTextAction())
        search.performTextInput(p)
        ui.waitForIdle()
        ui.onAllNodesWithText("Ver perfil").assertCountEquals(2)
        ui.onNodeWithText(p + "me").assertDoesNotExist()
        // Typing only q gives no rows and no empty-result message, even though every name starts
        // with q.
        search.performTextClearance(); search.performTextInput("q")
        ui.waitForIdle()
        ui.onAllNodesWithText("Ver perfil").assertCountEquals(0)
        ui.onNodeWithText("Ninguém com esse nome.").assertDoesNotExist()
        // Appending zz gives qzz, which matches nobody, so the empty-result text appears.
        search.performTextInput("zz")
        ui.waitForIdle()
        ui.onNodeWithText("Ninguém com esse nome.").assertExists()
        // Upper-case input still finds the lower-case name.
        search.performTextClearance(); search.performTextInput(p + "XB")
        ui.waitForIdle()
        row(p + "xb").performClick()
        inDialog(hasText("Enviar msg")).assertExists()
        inDialog(hasText(p + "xb")).assertExists()
    }

    @Test
    fun conversationSendsPushesAndIsUnreadUntilOpened() {
        val a = unique("Ana"); val b = unique("Bia")
        val bUid = register(b); val aUid = register(a)
        login(b); send(aUid, "olá primeira"); login(a)
        openChatTab()
        assertEquals(1, unread())
        row(b).performClick()
        ui.waitForIdle()
        assertEquals(0, unread())
        // Whitespace-only text is not sent and stays in the field; text with surrounding spaces is
        // sent, and the field is cleared.
        field().performTextInput("   ")
        inDialog(hasText("Send")).performClick()
        field().assert(hasText("   "))
        field().performTextClearance(); field().performTextInput(" olá segunda ")
        inDialog(hasText("Send")).performClick()
        field().assert(hasText(""))
        val theirs = inDialog(hasText("olá primeira")).fetchSemanticsNode().boundsInRoot
        val mine = inDialog(hasText("olá segunda")).fetchSemanticsNode().boundsInRoot
        // The received message sits above and to the left of the sent one.
        assertTrue(theirs.top < mine.top && theirs.left < mine.left)
        val push = SiteApi.Push("notificar", aUid, mapOf("kind" to "msg", "to" to bUid))
        // After about five seconds of polling the push must be present exactly once, so a
        // duplicate push also fails the test.
        for (i in 1..50) if (push !in SiteApi.pushes) Thread.sleep(100)
        assertEquals(1, SiteApi.pushes.count { it == push })
        inDialog(hasText("Back")).performClick()
        login(b); ui.waitForIdle()
        assertEquals(1, unread())
        // b's row previews the latest message, the one from a.
        row(a).assert(hasText("olá segunda")).performClick()
        ui.waitForIdle()
        assertEquals(0, unread())
        // Text typed while a send is on its way stays in the field.
        field().performTextInput("olá terceira")
        // Keeps the field's SetText action so the listener below can type into the field the way a
        // user would, while the send is still in flight.
        val type = field().fetchSemanticsNode().config[SemanticsActions.SetText].action!!
        val sending = FirebaseFirestore.getInstance().collectionGroup("messages").whereEqualTo("text", "olá terceira")
            .addSnapshotListener { s, _ -> if (s!!.size() > 0) type(AnnotatedString("e mais")) }
        inDialog(hasText("Send")).performClick()
        sending.remove()
        inDialog(hasText("olá terceira")).assertExists()
        field().assert(hasText("e mais"))
    }

    @Test
    fun conversationOpensAtTheNewestOfItsLast200() {
        val b = unique("Bia"); val bUid = register(b); register(unique("Ana"))
        // Sends 201 messages, m0 to m200; only the last 200 are loaded, so m0 is left out.
        for (i in 0..200) send(bUid, "m$i")
        openChatTab()
        row(b).performClick()
        inDialog(hasText("m200")).assertExists()
        // Scrolling to index 0 reaches m1, the oldest loaded message.
        inDialog(hasScrollAction()).performScrollToIndex(0)
        inDialog(hasText("m1")).assertExists()
        inDialog(hasText("m0")).assertDoesNotExist()
    }
}
