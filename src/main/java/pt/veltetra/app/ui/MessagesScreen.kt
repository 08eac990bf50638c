/*
 * Renders the messaging tab. It shows a search field, then either the results of a delayed user
 * search (once the trimmed query has two or more characters) or the existing chats followed by up
 * to twelve followed users who have no chat yet. Profiles for chat partners and suggestions are
 * loaded into a shared state map that the rows read by uid. Tapping a chat or suggestion sets
 * `open` and shows a full-screen ChatDialog. Tapping a search result sets `profileUid` and shows
 * UserProfileDialog. Signed-out users see only a sign-in prompt.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Badge
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import pt.veltetra.app.data.Chat
import pt.veltetra.app.data.Profile
import pt.veltetra.app.ui.components.Avatar
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy900

@Composable
fun MessagesScreen(vm: MainViewModel) {
    val user by vm.user.collectAsStateWithLifecycle()
    val chats by vm.chats.collectAsStateWithLifecycle()
    val following by vm.following.collectAsStateWithLifecycle()
    // Uid of the other party whose chat dialog is showing; null means no dialog.
    var open by remember { mutableStateOf<String?>(null) }
    var profileUid by remember { mutableStateOf<String?>(null) }
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Profile>>(emptyList()) }
    var searched by remember { mutableStateOf(false) }
    // Profile cache keyed by uid. Entries are added by the effect below and never removed, so a
    // profile stays loaded across changes to the list.
    val people = remember { mutableStateMapOf<String, Profile>() }

    // "Also suggested": people I follow with whom there's no existing chat.
    val suggestions = following.filter { f -> chats.none { it.other == f } }.take(12)
    // Chat partners first, then suggestions, with duplicates dropped. For example, chats with A
    // and B plus suggestion C give [A, B, C].
    val ids = (chats.map { it.other } + suggestions).distinct()

    LaunchedEffect(ids) {
        // Loads run one after another and skip uids already cached. A null result leaves the uid
        // absent, so its row keeps showing "…". A change in `ids` cancels any pending loads and
        // starts over with the uncached uids.
        for (id in ids.filter { it !in people }) vm.loadProfile(id)?.let { people[id] = it }
    }

    // Each keystroke restarts this effect and cancels the pending delay, so the search runs only
    // after a 300 ms pause. Resetting `searched` first stops stale empty results from showing the
    // hint.
    LaunchedEffect(q) {
        searched = false
        if (q.trim().length < 2) {
            results = emptyList(); return@LaunchedEffect
        }
        delay(300)
        // The untrimmed query is passed on; only the length check trims it.
        results = vm.searchUsers(q)
        searched = true
    }

    // The effects above are declared before this return, so they still start while signed out.
    if (user == null) {
        Column(Modifier.padding(16.dp)) {
            Text("Entra ou cria conta no menu (☰) para trocares mensagens.")
        }
        return
    }

    // Uses the same two-character threshold as the search effect, so the list mode and the search
    // logic agree.
    val searching = q.trim().length >= 2
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true) }

        if (searching) {
            if (searched && results.isEmpty()) {
                item { EmptySearchHint() }
            }
            // The "r_" and "s_" prefixes keep result and suggestion keys apart from chat ids,
            // since LazyColumn keys must be unique.
            items(results, key = { "r_${it.uid}" }) { p ->
                ProfileItem(p, onOpen = { profileUid = p.uid })
            }
        } else {
            // The hint appears only when there are neither chats nor suggestions, so followed
            // users alone are enough to hide it.
            if (chats.isEmpty() && suggestions.isEmpty()) {
                item { EmptyChatsHint() }
            }
            items(chats, key = { it.id }) { c ->
                ChatItem(c, people) { open = c.other }
            }
            if (suggestions.isNotEmpty()) {
                item { SuggestionsHeader() }
                items(suggestions, key = { "s_$it" }) { s ->
                    SuggestionItem(s, people) { open = s }
                }
            }
        }
    }

    // The name falls back to an empty string while the profile is not cached.
    open?.let { ChatDialog(vm, it, people[it]?.name.orEmpty()) { open = null } }
    profileUid?.let { UserProfileDialog(vm, it) { profileUid = null } }
}

/**
 * Shared row for results, chats and suggestions. `unread` both bolds the name and adds a gold
 * badge, and `sub` is cut to one line with an ellipsis.
 */
@Composable
private fun PersonRow(name: String, avatar: String?, sub: String, unread: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name, avatar, 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.titleMedium)
            Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        if (unread) Badge(containerColor = gold)
    }
}

/**
 * Full-screen conversation with uid `other`. It fills the window because the platform default
 * width is turned off and the Surface fills the size.
 */
@Composable
fun ChatDialog(vm: MainViewModel, other: String, name: String, onClose: () -> Unit) {
    // Keyed on `other` so the message flow is created once per partner rather than on every
    // recomposition.
    val msgs = remember(other) { vm.messages(other) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Draft text is passed as MutableState so the content can both read and change it.
    val text = remember { mutableStateOf("") }
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Runs whenever the message count changes: it jumps to the newest message and marks the chat
    // seen. An empty list is skipped because its lastIndex would be -1.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) { state.scrollToItem(msgs.value.lastIndex); vm.markChatSeen(other) } }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = navy900) {
            ChatDialogContent(state, msgs, onClose, name, scope, vm, other, text)
        }
    }
}

/**
 * Search results never show as unread.
 */
@Composable
private fun ProfileItem(p: Profile, onOpen: () -> Unit) = PersonRow(p.name, p.avatarUri, "Ver perfil", false, onOpen)

@Composable
private fun ChatItem(c: Chat, people: Map<String, Profile>, onOpen: () -> Unit) {
    val p = people[c.other]
    // Shows "…" until the partner's profile is in `people`, and prefixes the last message with
    // "Tu: " when it is the user's own.
    PersonRow(p?.name ?: "…", p?.avatarUri, if (c.mine) "Tu: ${c.last}" else c.last, c.unread, onOpen)
}

@Composable
private fun SuggestionItem(uid: String, people: Map<String, Profile>, onOpen: () -> Unit) {
    val p = people[uid]
    PersonRow(p?.name ?: "…", p?.avatarUri, "Começar conversa", false, onOpen)
}

@Composable
private fun SuggestionsHeader() =
    Text("Pessoas que segues", color = gold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))

/**
 * Shown only after a finished search returns nothing, never while the delay is pending.
 */
@Composable
private fun EmptySearchHint() = Text("Ninguém com esse nome.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(8.dp))

@Composable
private fun EmptyChatsHint() =
    Text("Ainda não tens conversas. Procura alguém pelo nome ou segue pessoas para as veres aqui.",
        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(8.dp))
