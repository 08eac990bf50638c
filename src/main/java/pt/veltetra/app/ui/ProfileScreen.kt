/*
 * Shows the signed-in user's profile and, for admins, a list for managing other profiles.
 * ProfileScreen collects the view model's flows, turns the current user into a Profile, and lays
 * out a LazyColumn: the user's own card and an account-deletion button first, then the admin
 * section. Dialogs are driven by remembered state holders. A button sets one, the dialog shows
 * while it is non-null or true, and closing resets it. DeleteAccountDialog runs its suspend
 * confirmation in a coroutine and stays open while an error comes back. MyProfileCard edits a
 * local draft of bio and avatar that reaches onSave only when the user presses Guardar.
 */
package pt.veltetra.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pt.veltetra.app.data.Profile
import pt.veltetra.app.ui.components.DecoCard

// Perfil: o do próprio (editável) no topo e, só para o admin, a lista dos perfis
// que não são admin, para abrir e apagar.
@Composable
fun ProfileScreen(vm: MainViewModel) {
    // Each flow is read as Compose state, so any new emission recomposes the whole screen.
    val user by vm.user.collectAsStateWithLifecycle()
    val admin by vm.isAdmin.collectAsStateWithLifecycle()
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val followers by vm.followers.collectAsStateWithLifecycle()
    val following by vm.following.collectAsStateWithLifecycle()
    // Todos os posts carregados; o seu número serve para recontar os do próprio.
    val allPosts by vm.posts.collectAsStateWithLifecycle()
    // Nº de posts do próprio, pedido ao servidor.
    val myPosts = remember { mutableStateOf<Int?>(null) }
    val meUid = user?.uid
    val postCount = allPosts.size // recontar quando muda o nº de posts
    // Keyed on the user id and the loaded post count, so the effect cancels and restarts when
    // either changes. For example, 20 loaded posts becoming 21 asks the server for the count
    // again. With no user, the count goes back to null.
    LaunchedEffect(meUid, postCount) {
        myPosts.value = meUid?.let { vm.statsOf(it).posts }
    }
    // Lista de seguidores/a-seguir a abrir.
    val listKind = remember { mutableStateOf<String?>(null) } // "followers" = seguidores; outro valor = a seguir
    val notice by vm.notice.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Runs again only when notice changes to a different value. A null notice shows nothing; a
    // non-null one shows a long toast and then calls vm.clearNotice().
    LaunchedEffect(notice) {
        notice?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); vm.clearNotice() }
    }

    // Rebuilt on every recomposition. The arguments are positional, so their order must match
    // Profile's constructor. With no user this is null, the card is skipped, and the delete button
    // still shows.
    val me: Profile? = user?.let {
        Profile(it.uid, it.name, it.bio, it.avatar, it.isAdmin, it.isPrivate)
    }
    // When true, this shows DeleteAccountDialog; viewUid and confirmDelete below likewise open
    // their dialogs while non-null.
    val confirmMine = remember { mutableStateOf(false) }
    val viewUid = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf<Profile?>(null) }
    // Perfis de admin ficam fora da lista.
    val others = profiles.filter { !it.isAdmin }

    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only the card depends on me; the account-deletion button is always emitted in this first
        // item.
        item {
            if (me != null) {
                MyProfileCard(
                    me = me,
                    posts = myPosts.value,
                    followers = followers.size,
                    following = following.size,
                    onFollowers = { listKind.value = "followers" },
                    onFollowing = { listKind.value = "following" },
                    onPrivate = { vm.setPrivate(it) },
                    onSave = { bio, avatar -> vm.updateProfile(bio, avatar) },
                )
            }
            OutlinedButton(onClick = { confirmMine.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Apagar a minha conta")
            }
        }

        // The whole management section, including its title, exists only while isAdmin is true.
        if (admin) {
            item { Text("Gestão de perfis", style = MaterialTheme.typography.titleMedium) }
            // The placeholder card covers the empty case, and items(0) below then adds no rows.
            if (others.isEmpty()) {
                item {
                    DecoCard(false, Modifier.fillMaxWidth()) {
                        Text(
                            "Ainda não há outros perfis.",
                            modifier = Modifier.padding(16.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Rows are keyed by uid so they keep their identity as the list changes; uids in
            // others must be unique, since LazyColumn rejects duplicate keys.
            items(others.size, key = { others[it].uid }) { i ->
                val p = others[i]
                DecoCard(false, Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(14.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = MaterialTheme.typography.titleSmall)
                        }
                        // Ver opens the profile dialog, while Apagar only stores the profile for
                        // the confirmation dialog below.
                        OutlinedButton(onClick = { viewUid.value = p.uid }) { Text("Ver") }
                        OutlinedButton(onClick = { confirmDelete.value = p }) { Text("Apagar") }
                    }
                }
            }
        }
    }

    // Also reached from the follow list's onOpenProfile, which clears listKind first so the two
    // dialogs never show together.
    viewUid.value?.let {
        UserProfileDialog(vm = vm, uid = it, onClose = { viewUid.value = null })
    }

    // Only "followers" picks followers. Any other value, such as "following", shows the following list.
    listKind.value?.let { kind ->
        FollowListDialog(
            vm = vm,
            title = if (kind == "followers") "Seguidores" else "A seguir",
            uids = if (kind == "followers") followers.toList() else following.toList(),
            onOpenProfile = { u -> listKind.value = null; viewUid.value = u },
            onClose = { listKind.value = null },
        )
    }

    // The dialog's onConfirm hands back whatever vm.deleteMyAccount returns: a String? error, or
    // null on success.
    if (confirmMine.value) {
        DeleteAccountDialog(
            onConfirm = { pass -> vm.deleteMyAccount(pass) },
            onDismiss = { confirmMine.value = false },
        )
    }

    // Only the confirm button calls deleteProfile, with both uid and name. Both buttons and
    // outside dismissal clear the pending profile.
    confirmDelete.value?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Apagar o perfil de ${p.name}?") },
            text = { Text("Esta ação não pode ser desfeita.") },
            confirmButton = { TextButton(onClick = { vm.deleteProfile(p.uid, p.name); confirmDelete.value = null }) { Text("Apagar") } },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Cancelar") } },
        )
    }
}

// Apagar a conta pede a palavra-passe para confirmar.
@Composable
private fun DeleteAccountDialog(onConfirm: suspend (String) -> String?, onDismiss: () -> Unit) {
    // These states live only while the dialog is composed, so reopening it starts with an empty
    // password and no error.
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // While busy is true the confirm button is disabled, which stops a second request from
    // starting before the first one returns.
    val busy = remember { mutableStateOf(false) }
    // The scope belongs to this dialog's composition, so a coroutine still running when the dialog
    // leaves is cancelled.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Apagar a tua conta?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Isto apaga o teu perfil, posts, comentários e stories e não pode ser desfeito. " +
                        "Escreve a palavra-passe para confirmar.",
                )
                OutlinedTextField(
                    value = pass.value,
                    onValueChange = { pass.value = it },
                    label = { Text("Palavra-passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && pass.value.isNotEmpty(), onClick = {
                busy.value = true
                scope.launch {
                    // Devolve a mensagem de erro, ou null se a conta foi apagada.
                    error.value = onConfirm(pass.value)
                    // busy is cleared on both outcomes. On an error the message stays shown and
                    // the button comes back, provided the password is not empty, so the user can
                    // retry.
                    busy.value = false
                    // Only a null result closes the dialog, through the same onDismiss as
                    // Cancelar.
                    if (error.value == null) onDismiss()
                }
            }) { Text("Apagar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

// Cartão do próprio: foto, nome, bio, estatísticas (posts/seguidores/a seguir), privacidade
// e a edição (com escolha de foto).
@Composable
fun MyProfileCard(
    me: Profile,
    posts: Int?,
    followers: Int,
    following: Int,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    onPrivate: (Boolean) -> Unit,
    onSave: (bio: String, avatar: String?) -> Unit,
) {
    // Keyed on the name, so a different profile coming in resets edit mode. The bio and avatar
    // drafts are also keyed on their saved values, so an update from outside replaces the draft.
    val editing = remember(me.name) { mutableStateOf(false) }
    val bio = remember(me.name, me.bio) { mutableStateOf(me.bio) }
    val pendingAvatar = remember(me.name, me.avatarUri) { mutableStateOf(me.avatarUri) }
    // A picked avatar only goes into the draft; nothing is saved until Guardar.
    val pickAvatar = rememberAvatarPicker { pendingAvatar.value = it }

    DecoCard(me.isAdmin, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // While editing, the header previews the unsaved avatar; otherwise it shows the saved
            // one.
            ProfileHeader(
                me.name, me.bio,
                if (editing.value) pendingAvatar.value else me.avatarUri,
                posts, followers, following,
                me.isAdmin, onFollowers, onFollowing,
                me.isPrivate,
            )
            // Privacidade do perfil.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Perfil privado", style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (me.isPrivate) "Só quem aprovares vê os teus posts e te segue."
                        else "Qualquer pessoa pode ver os teus posts e seguir-te.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch shows me.isPrivate rather than local state, so it moves only after a
                // new value comes back through me.
                Switch(checked = me.isPrivate, onCheckedChange = onPrivate)
            }
            if (editing.value) {
                OutlinedButton(onClick = pickAvatar) { Text("Escolher foto") }
                // Input is cut to 160 characters, so a 200-character paste keeps the first 160 and
                // the counter reads 160/160.
                OutlinedTextField(
                    value = bio.value, onValueChange = { bio.value = it.take(160) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Bio") },
                    supportingText = { Text("${bio.value.length}/160") },
                    minLines = 3,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancelling leaves edit mode and resets both drafts to the saved values.
                    TextButton(onClick = {
                        editing.value = false; bio.value = me.bio; pendingAvatar.value = me.avatarUri
                    }) { Text("Cancelar") }
                    // The bio is trimmed before saving, so "  olá " is sent as "olá". Edit mode
                    // closes at once without waiting for any result.
                    Button(onClick = {
                        onSave(bio.value.trim(), pendingAvatar.value)
                        editing.value = false
                    }) { Text("Guardar") }
                }
            } else {
                // Entering edit mode starts from the current drafts, which match the saved values
                // unless an earlier edit was closed some other way.
                OutlinedButton(onClick = { editing.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Editar perfil") }
            }
        }
    }
}
