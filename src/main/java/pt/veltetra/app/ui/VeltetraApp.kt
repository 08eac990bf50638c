/*
 * Builds the app's root screen: a side drawer wrapping a scaffold with a menu button on top, a
 * bottom navigation bar, and a content area that swaps screens by an integer tab index. The tab
 * index and the auth dialog mode are local Compose state. User and unread counts come from view
 * model flows, and the counts drive the bar's badges. The drawer sheet and the home tab get
 * callbacks that write back into that state, so they can switch tabs or open the login or
 * registration dialog. Small helpers open external links, draw nav icons and draw an outlined
 * Instagram glyph.
 */
package pt.veltetra.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch
import pt.veltetra.app.R
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy800

/**
 * Opened by the Edições tab through openLink, so the tab's content lives on the web rather than in
 * the app.
 */
private const val SITE_URL = "https://magazine-site.example"
private const val INSTAGRAM_URL = "https://www.instagram.com/example_magazine/"

@Composable
fun VeltetraApp(vm: MainViewModel = viewModel()) {
    // rememberSaveable keeps the selected tab across configuration changes. authDialog below uses
    // plain remember, so an open dialog is dropped when the activity is recreated. Tab values are
    // identities, not bar positions: the bar shows 0,1,2,3,5,4.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var authDialog by remember { mutableStateOf<Boolean?>(null) } // null=fechado, false=login, true=registo

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes on return, so badges refresh when the screen comes back.
    val user by vm.user.collectAsStateWithLifecycle()
    val isAdmin by vm.isAdmin.collectAsStateWithLifecycle()
    val unreadNotifs by vm.unreadCount.collectAsStateWithLifecycle()
    val unreadMsgs by vm.unreadChats.collectAsStateWithLifecycle()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // drawer.open() is a suspend function, so the menu button launches it in this
    // composition-bound scope. The scope is cancelled when VeltetraApp leaves the composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = navy800) {
                // The trailing lambda lets the drawer content set authDialog to false or true,
                // which opens the login or registration dialog below.
                VeltetraAppDrawerSheetContent(scope, drawer, vm, ctx, user) { authDialog = it }
            }
        }
    ) {
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(navy800)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Animates the drawer open. Closing is left to the drawer's own scrim and
                    // gesture handling, or to code in the drawer content.
                    IconButton(onClick = { scope.launch { drawer.open() } }) {
                        Icon(Icons.Filled.Menu, "Menu")
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = navy800, tonalElevation = 0.dp) {
                    NavigationBarItem(
                        selected = tab == 0, onClick = { tab = 0 },
                        icon = { NavImg(R.drawable.nav_home, tab == 0) },
                        label = { Text("Início") }
                    )
                    NavigationBarItem(
                        selected = tab == 1, onClick = { tab = 1 },
                        icon = { NavImg(R.drawable.nav_agenda, tab == 1) },
                        label = { Text("Agenda") }
                    )
                    NavigationBarItem(
                        selected = tab == 2, onClick = { tab = 2 },
                        icon = { NavImg(R.drawable.nav_magazine, tab == 2) },
                        label = { Text("Edições") }
                    )
                    NavigationBarItem(
                        selected = tab == 3, onClick = { tab = 3 },
                        icon = {
                            BadgedBox(badge = { if (unreadNotifs > 0) Badge { Text("$unreadNotifs") } }) {
                                NavImg(R.drawable.nav_bell, tab == 3)
                            }
                        },
                        label = { Text("Alertas") }
                    )
                    // Chat uses index 5 although it sits before Conta (4). The when below maps by
                    // value, so the order of items here can change without renumbering.
                    NavigationBarItem(
                        selected = tab == 5, onClick = { tab = 5 },
                        icon = {
                            BadgedBox(badge = { if (unreadMsgs > 0) Badge { Text("$unreadMsgs") } }) {
                                NavImg(R.drawable.nav_chat, tab == 5)
                            }
                        },
                        label = { Text("Chat") }
                    )
                    NavigationBarItem(
                        selected = tab == 4, onClick = { tab = 4 },
                        icon = { NavImg(R.drawable.nav_account, tab == 4) },
                        label = { Text("Conta") }
                    )
                }
            }
        ) { pad ->
            Box(Modifier.padding(pad)) {
                // The when has no else branch, so any tab value outside 0..5 leaves the content
                // Box empty.
                when (tab) {
                    // Home's shortcuts switch tabs directly: onGoAgenda sets 1 and onGoAccount
                    // sets 4. This is the same state the bottom bar writes.
                    0 -> HomeTab(vm, user, onGoAgenda = { tab = 1 }, onGoAccount = { tab = 4 })
                    1 -> EventsScreen(vm)
                    2 -> EdicoesTab(vm)
                    3 -> EventsAlertsScreen(vm)
                    5 -> MessagesScreen(vm)
                    4 -> ProfileScreen(vm)
                }
            }
        }
    }

    // The callback gets three values. Registration passes all three to register, while login drops
    // the username and passes only the email and password.
    authDialog?.let { signup ->
        AuthDialog(
            signup,
            { username, email, password ->
                (if (signup) vm.register(username, email, password) else vm.login(email, password)).orThrow()
            },
            { authDialog = null },
            { email -> vm.resetPassword(email).orThrow().ifEmpty { "Enviámos-te um email para escolheres uma senha nova." } }
        )
    }
}

/** As edições da revista estão no site: o separador abre-o. */
@Composable
private fun EdicoesTab(@Suppress("UNUSED_PARAMETER") vm: MainViewModel) {
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Edições", color = gold, style = MaterialTheme.typography.headlineSmall)
        Text("Todas as edições da revista estão no nosso site.")
        // A failure to launch is handled inside openLink with a toast, so this button never
        // throws.
        Button(onClick = { openLink(ctx, SITE_URL) }) { Text("Abrir o site") }
    }
}

/** AuthDialog takes an error as an exception's message; success returns normally. */
private fun String?.orThrow(): String = this?.let { throw Exception(it) } ?: ""

/**
 * Always passes selected = false, so drawer entries act as plain actions and never show a selected
 * highlight.
 */
@Composable
internal fun DrawerItem(label: String, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context. Any exception
 * from startActivity, such as no app able to handle the URL, is caught and reported with a short
 * toast instead of crashing.
 */
internal fun openLink(ctx: Context, url: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Toast.makeText(ctx, "Não foi possível abrir o link", Toast.LENGTH_SHORT).show()
    }
}

/** Ícone do Instagram em contorno, desenhado à mão */
@Composable
private fun InstagramIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // All measurements scale from the shorter side, so the glyph stays square and anchored at
        // the top-left of a non-square canvas. For w = 100: stroke 9, inset 6, and the rounded
        // square is 88 by 88 at (6,6) with corner radius 28.
        val w = size.minDimension
        val st = Stroke(width = w * 0.09f)
        val inset = w * 0.06f
        drawRoundRect(color, Offset(inset, inset), Size(w - 2 * inset, w - 2 * inset), CornerRadius(w * 0.28f), style = st)
        // Lens ring: radius 20 at (50,50) for w = 100, drawn as a stroke of width 9.
        drawCircle(color, radius = w * 0.20f, center = Offset(w / 2, w / 2), style = st)
        // Without a style the dot is filled, radius 6 at (74,26) for w = 100, in the top-right
        // area of the frame.
        drawCircle(color, radius = w * 0.06f, center = Offset(w * 0.74f, w * 0.26f))
    }
}

/** Ícone da barra de navegação; atenuado quando não está selecionado */
@Composable
private fun NavImg(res: Int, selected: Boolean) {
    // contentDescription is null because each NavigationBarItem supplies a text label. Unselected
    // icons drop to 60% opacity, while the selected one stays fully opaque at 30dp.
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = Modifier
            .size(30.dp)
            .alpha(if (selected) 1f else 0.6f)
    )
}
