/*
 * Shows a two-tab screen: tab 0 holds the events list, and tab 1 holds pending follow requests
 * above the notifications list. The unread count and the requester uids come from the view model
 * as lifecycle-aware state. A local map fills in names and avatars for those uids as their
 * profiles load. Accept and Reject send each uid back to the view model, and tapping a requester
 * opens a profile dialog over the column until it is dismissed.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.veltetra.app.data.Profile
import pt.veltetra.app.ui.components.Avatar
import pt.veltetra.app.ui.theme.gold

// Eventos + Avisos juntos no mesmo separador, com os PEDIDOS PENDENTES para te
// seguir PRIMEIRO (card compacto, resolvível aqui mesmo). Ao abrir o separador
// "Avisos" marca as notificações como lidas (limpa a badge).
@Composable
fun EventsAlertsScreen(vm: MainViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes, while viewUid and people
    // use plain remember and start empty again.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val unread by vm.unreadCount.collectAsStateWithLifecycle()
    val requests by vm.requests.collectAsStateWithLifecycle()
    // Null means no profile dialog is open; a tap on a requester row sets it, and the dialog's
    // dismiss callback clears it.
    var viewUid by remember { mutableStateOf<String?>(null) }

    // cache local uid→perfil para mostrar nome/foto nos pedidos
    val people = remember { mutableStateMapOf<String, Profile>() }

    // Keyed on both tab and unread, so notifications that arrive while tab 1 is open are marked
    // read too; on tab 0 nothing is marked.
    LaunchedEffect(tab, unread) { if (tab == 1 && unread > 0) vm.markNotificationsRead() }
    LaunchedEffect(requests) {
        // Only uncached uids are fetched, one after another; a null result leaves the uid
        // uncached, so it is tried again whenever requests changes, and cached entries are only
        // ever added here.
        requests.filter { it !in people }.forEach { uid -> vm.loadProfile(uid)?.let { people[uid] = it } }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = tab == 0, onClick = { tab = 0 }, label = { Text("Eventos") }, modifier = Modifier.weight(1f))
            // Counts both sources, e.g. 2 unread plus 3 requests gives "Avisos (5)"; the label
            // shows it only while tab 0 is selected.
            val n = unread + requests.size
            FilterChip(selected = tab == 1, onClick = { tab = 1 }, label = { Text(if (n > 0 && tab == 0) "Avisos ($n)" else "Avisos") }, modifier = Modifier.weight(1f))
        }

        // Pedidos para te seguir, no topo, com Aceitar/Recusar direto
        if (tab == 1 && requests.isNotEmpty()) {
            Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Pedidos para te seguir (${requests.size})", color = gold, style = MaterialTheme.typography.titleMedium)
                // At most six rows appear; with 9 requests, six rows are shown and the note below
                // reads "… e mais 3 pedidos".
                requests.take(6).forEach { uid ->
                    val p = people[uid]
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Until the profile loads, the ellipsis stands in as both the name and the
                        // avatar's name argument.
                        val nm = p?.name ?: "…"
                        // weight(1f) gives the name area the leftover width so both buttons keep
                        // their size, and clip comes before clickable so the tap ripple stays
                        // inside the small shape.
                        Row(Modifier.weight(1f).clip(MaterialTheme.shapes.small).clickable { viewUid = uid }.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(nm, p?.avatarUri, 40.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(nm, style = MaterialTheme.typography.titleSmall)
                        }
                        // The row is not removed here; it goes away only once vm.requests emits a
                        // list without this uid.
                        Button(onClick = { vm.respondRequest(uid, true) }, contentPadding = PaddingValues(horizontal = 12.dp)) { Text("Aceitar") }
                        Spacer(Modifier.width(6.dp))
                        OutlinedButton(onClick = { vm.respondRequest(uid, false) }, contentPadding = PaddingValues(horizontal = 12.dp)) { Text("Recusar") }
                    }
                }
                if (requests.size > 6) Text("… e mais ${requests.size - 6} pedidos", style = MaterialTheme.typography.bodySmall)
            }
        }

        // weight(1f) gives the tab content whatever height is left below the chips and the request
        // card.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (tab) { 0 -> EventsScreen(vm); else -> NotificationsScreen(vm) }
        }
    }
    // Composed after the Column, so the dialog is drawn on top whichever tab is active.
    viewUid?.let { uid -> UserProfileDialog(vm, uid) { viewUid = null } }
}
