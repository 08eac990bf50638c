/*
 * Drives the Início screen: the post feed with private pages, publishing, votes, comments, delete
 * rights, stories with photos, and the shortcuts from the newest event and from the user's name.
 * Content is mostly created through Repository as the signed-in user, and then the UI is checked.
 * card matches any node with an ancestor that has a direct child holding the given text, which
 * ties a label to one post's card. click and tap wait for idle after acting, so the assertions
 * that follow see the settled UI.
 */
package pt.veltetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pt.veltetra.app.data.Repository
import java.io.File

class HomeTest : AppTest() {
    private fun card(t: String) = hasAnyAncestor(hasAnyChild(hasText(t)))
    private fun click(m: SemanticsMatcher) { ui.onAllNodes(m and hasClickAction()).onLast().performClick(); ui.waitForIdle() }
    private fun type(label: String, s: String) = ui.onAllNodes(hasSetTextAction() and hasText(label)).onLast().performTextReplacement(s)
    private fun show(t: String) = ui.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(t))
    private fun top(t: String) = ui.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    /**
     * Taps at half the width and a tenth of the height of the node instead of its centre.
     */
    private fun tap(t: String) { ui.onNode(hasText(t) and hasClickAction()).performTouchInput { click(percentOffset(.5f, .1f)) }; ui.waitForIdle() }
    private fun idOf(t: String) = Repository.posts.value.first { it.title == t }.id
    /**
     * Registers the author, adds a post with a fresh P title as that author, and returns the
     * title.
     */
    private fun post(author: String) = unique("P").also { register(author); Repository.addPost(it, "corpo $it") }
    private fun admin() = admin(unique("adm"))

    @Test
    fun feedShowsPostsAndPrivatePagesOnlyToFollowersAuthorAndAdmin() {
        val pa = unique("fa"); val pub = post(pa)
        // fb turns private and writes priv; show fails when it cannot scroll to the text, so it
        // doubles as a check that fb sees the post.
        val aid = register(unique("fb")); Repository.setPrivate(true)
        val priv = unique("S"); Repository.addPost(priv, "só amigos"); show(priv)
        // fc follows fb and so also sees the private post.
        register(unique("fc")); runBlocking { Repository.setFollow(aid, true) }; show(priv)
        // fd neither follows fb nor is an admin, so the post is hidden.
        register(unique("fd")); ui.onNodeWithText(priv).assertDoesNotExist()
        admin(); show(priv); val ad = unique("A"); Repository.addPost(ad, "aviso")
        // When signed out, the private post is hidden, while the admin's post shows with an ADMIN
        // label.
        FirebaseAuth.getInstance().signOut(); ui.waitForIdle()
        ui.onNodeWithText(priv).assertDoesNotExist()
        ui.onNode(hasText("ADMIN") and card(ad)).assertExists()
        // The public card shows the author, Geral, the body, a score of 0 and zero comments.
        for (s in listOf(pa, "Geral", "corpo $pub", "0", "0 comentários")) ui.onNode(hasText(s) and card(pub)).assertExists()
        // The admin post, added later, is drawn above the public one.
        assertTrue(top(ad) < top(pub))
    }

    @Test
    fun newPostAppearsAndABlankFieldSendsNothing() {
        val n = unique("np"); register(n); val t = unique("T")
        // With only a title filled in, no post is created.
        type("Título", t); click(hasText("Publicar"))
        assertTrue(Repository.posts.value.none { it.title == t })
        type("Texto", "olá a todos"); click(hasText("Publicar"))
        show("olá a todos"); ui.onNode(hasText(n) and card(t)).assertExists()
    }

    @Test
    fun votesToggleAndMoveAndShowUpMinusDown() {
        // The score is ups minus downs. va's -1 plus vb's vote gives: ▲ 0, a second ▲ withdraws to
        // -1, ▼ makes -2, and ▲ from down flips back to 0.
        val t = post(unique("va")); Repository.vote(idOf(t), -1)
        register(unique("vb")); show(t)
        for ((b, n) in listOf("▲" to "0", "▲" to "-1", "▼" to "-2", "▲" to "0")) {
            click(hasText(b) and card(t)); ui.onNode(hasText(n) and card(t)).assertExists()
        }
    }

    @Test
    fun commentsOldestFirstCountAndNotifyAndDeleteOwn() {
        // The author comments first, so the count starts at 1.
        val a = unique("ca"); val t = post(a); Repository.addComment(idOf(t), "c0 do autor")
        val b = unique("cb"); register(b); show(t)
        click(hasText("1 comentários") and card(t))
        click(hasText("Comentar"))
        // b owns no comments yet, so no delete icons are shown.
        ui.onAllNodes(hasContentDescription("Apagar comentário")).assertCountEquals(0)
        for (c in listOf("c1", "c2")) { type("Escreve um comentário…", c); click(hasText("Comentar")) }
        assertTrue(top("c0 do autor") < top("c1") && top("c1") < top("c2"))
        // b can delete only b's own two comments; deleting the first removes c1.
        ui.onAllNodes(hasContentDescription("Apagar comentário")).assertCountEquals(2).onFirst().performClick()
        ui.onNodeWithText("c1").assertDoesNotExist()
        // The card count follows: c0 and c2 remain.
        click(hasText("Fechar")); ui.onNode(hasText("2 comentários") and card(t)).assertExists()
        login(a)
        // Both of b's comments notified the author, including the one deleted later.
        assertEquals(2, runBlocking { Repository.notifications.first() }.count { it.text == "$b comentou no teu post “$t”" })
    }

    @Test
    fun onlyTheAuthorOrTheAdminDeletesPostsAndComments() {
        val a = unique("da"); val mine = post(a); show(mine); click(hasText("Apagar") and card(mine))
        ui.onNodeWithText(mine).assertDoesNotExist()
        // Still signed in as da, the test adds post t with a comment by da.
        val t = unique("P"); Repository.addPost(t, "x"); Repository.addComment(idOf(t), "c de $a")
        // Another user gets no delete button on t.
        register(unique("db")); show(t); ui.onNode(hasText("Apagar") and card(t)).assertDoesNotExist()
        // The admin removes the comment and then the post.
        admin(); show(t); click(hasText("1 comentários") and card(t))
        click(hasContentDescription("Apagar comentário")); click(hasText("Fechar"))
        ui.onNode(hasText("0 comentários") and card(t)).assertExists()
        click(hasText("Apagar") and card(t)); ui.onNodeWithText(t).assertDoesNotExist()
    }

    @Test
    fun storiesAddWithPhotoViewAdvanceAndDelete() {
        val n = unique("st"); register(n)
        // Publishing an empty form keeps the form open with the photo picker still offered.
        click(hasText("Novo conto")); click(hasText("Publicar")); ui.onNodeWithText("Escolher foto").assertExists()
        type("Emoji", "🎈"); type("Título", "um"); type("Texto", "primeiro")
        click(hasText("Escolher foto"))
        // Writes the base64 constant to a temporary PNG file and returns its file uri as the
        // picker result.
        val png = File.createTempFile("img", ".png").apply { writeBytes(Base64.decode(PNG, 0)) }
        shadowOf(activity).apply { receiveResult(nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        ui.waitForIdle(); ui.onNodeWithText("Foto escolhida ✓").assertExists(); click(hasText("Publicar"))
        // A second slide without a photo, added directly as the same user.
        Repository.addStory("🎲", "dois", "", null)
        // The first slide's image uri ends with the same base64 text, so the photo is stored
        // encoded inside it.
        assertTrue(Repository.stories.value.first { it.author == n }.slides[0].imageUri!!.endsWith(PNG))
        // Matches items of the horizontally scrolling story row.
        val inRow = hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        // Both slides make up one story, shown as a single entry for n.
        ui.onAllNodes(hasText(n) and inRow).assertCountEquals(1)
        // A manual clock lets the slide timer run only when it is advanced.
        ui.mainClock.autoAdvance = false
        click(hasText(n) and inRow); ui.onNodeWithText("primeiro").assertExists()
        // After 4100 ms the second slide, dois, shows; tapping it moves past the last slide and
        // the viewer closes.
        ui.mainClock.advanceTimeBy(4100); tap("dois"); ui.onNodeWithText("dois").assertDoesNotExist()
        // The viewer is reopened and a tap on the first slide moves to dois, which is then
        // deleted.
        click(hasText(n) and inRow); tap("primeiro"); click(hasText("Eliminar"))
        assertEquals(listOf("um"), Repository.stories.value.first { it.author == n }.slides.map { it.title })
        // Another user viewing the story gets no delete option.
        register(unique("sx")); click(hasText(n) and inRow); ui.onNodeWithText("Eliminar").assertDoesNotExist()
    }

    @Test
    fun newestEventLeadsToAgendaAndMyNameToConta() {
        admin(); val e = unique("E"); Repository.announce(e, "sábado", "Lisboa"); ui.waitForIdle()
        // Clicking the event selects the Agenda tab.
        click(hasText(e)); ui.onNode(hasText("Agenda") and isSelected()).assertExists()
        // Clicking the signed-in user's name from Início selects Conta.
        click(hasText("Início")); click(hasText(Repository.me.value!!.name))
        ui.onNode(hasText("Conta") and isSelected()).assertExists()
    }

    private companion object {
        /**
         * Base64 text of the PNG used as the story photo; the test also compares stored uris
         * against it.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
