/*
 * Exercises the Alertas tab: the unread count behind the bar badge, the order of notices, marking
 * them read, and answering follow requests to a private page. Tests switch users with register,
 * admin and login, and let Repository write follows and events as whoever is signed in. They then
 * read the Firestore collections notifs and follows directly. Pushes are read from SiteApi.pushes
 * after polling, because they arrive asynchronously.
 */
package pt.veltetra.app

import android.content.SharedPreferences
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import pt.veltetra.app.data.Repository
import pt.veltetra.app.ui.MainViewModel
import site.SiteApi

class AlertsTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    private fun click(text: String) = ui.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    private fun avisos() = ui.onNode(hasText("Avisos", substring = true) and hasClickAction()).performClick()
    private fun y(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /**
     * Reads every notification document whose to field equals the given uid.
     */
    private fun notifs(to: String) = db.collection("notifs").whereEqualTo("to", to).get().result.documents

    @Test
    fun avisosListsNewestFirstAndOpeningMarksRead() {
        val a = unique("ana"); register(a)
        val adm = unique("adm"); admin(adm)
        val b = unique("rui"); val bUid = register(b)
        // These clicks happen while b is signed in and before the announcement; the test later
        // expects the event notice among b's two unread ones.
        click("Alertas"); avisos(); click("Eventos")
        login(a); runBlocking { Repository.setFollow(bUid, true) }
        val t = unique("Baile")
        login(adm); Repository.announce(t, "sábado", "Porto")
        login(b)
        val vm = ViewModelProvider.create(activity)[MainViewModel::class] // the bar's badge reads unreadCount
        // The two unread notices are a's follow and adm's event.
        assertEquals(2, vm.unreadCount.value)
        ui.onNodeWithText("Avisos (2)").assertExists()
        val before = System.currentTimeMillis()
        avisos()
        // The event notice was created after the follow, so newest-first order puts it higher.
        assertTrue(y("Novo evento: $t · Porto") < y("$a começou a seguir-te"))
        assertEquals(0, vm.unreadCount.value)
        assertTrue(notifs(bUid).all { it.getBoolean("read") == true })
        // init ran once in the shared sandbox: read the preferences it opened, as a restart would
        val prefs = Repository::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(Repository) as SharedPreferences
        // The seen stamp must be no earlier than the moment just before Avisos was opened.
        assertTrue(prefs.getLong("seen", 0) >= before)
    }

    @Test
    fun privatePageAnswersFollowRequests() {
        val a = unique("ana"); val aUid = register(a)
        val c = unique("rita"); val cUid = register(c)
        val b = unique("rui"); val bUid = register(b)
        // b, registered last and still signed in, is the one made private.
        Repository.setPrivate(true)
        login(c); runBlocking { Repository.setFollow(bUid, true, targetPrivate = true) }
        login(b)
        click("Alertas"); avisos()
        ui.onNodeWithText("Pedidos para te seguir (1)").assertExists()
        click("Recusar")
        // Refusing removes the follow document, whose id is the follower uid, an underscore, then
        // the target uid.
        assertTrue(!db.collection("follows").document("${cUid}_$bUid").get().result.exists())
        login(a); runBlocking { Repository.setFollow(bUid, true, targetPrivate = true) }
        login(b)
        // Clicking the requester's name opens their profile in a dialog, which is closed before
        // accepting.
        click(a)
        ui.onNode(hasText(a) and hasAnyAncestor(isDialog())).assertExists()
        click("Fechar")
        click("Aceitar")
        ui.onNodeWithText("Pedidos para te seguir (1)").assertDoesNotExist()
        // Accepting marks a's follow document with ok = true.
        assertEquals(true, db.collection("follows").document("${aUid}_$bUid").get().result.getBoolean("ok"))
        // Only the accepted requester receives a notice; the refused one, c, receives none.
        assertEquals(listOf("$b aceitou o teu pedido para seguir"), notifs(aUid).map { it.getString("text") })
        assertTrue(notifs(cUid).isEmpty())
        // Collects accept pushes aimed at either requester, so a wrong push to c would also show
        // up.
        val accepts = { SiteApi.pushes.filter { it.fields["kind"] == "accept" && it.fields["to"] in listOf(aUid, cUid) } }
        repeat(50) { if (accepts().isEmpty()) Thread.sleep(100) }
        // There must be exactly one such push, sent by b to a.
        assertEquals(listOf(SiteApi.Push("notificar", bUid, mapOf("kind" to "accept", "to" to aUid))), accepts())
        // The request id does not exist, so answering it fails; clicking Conta and waiting for
        // idle lets the main thread run before the toast text is read.
        Repository.respondRequest(unique("gone"), true) // a request that no longer exists
        click("Conta")
        ui.waitForIdle()
        assertEquals("Não foi possível responder ao pedido.", ShadowToast.getTextOfLatestToast())
    }
}
