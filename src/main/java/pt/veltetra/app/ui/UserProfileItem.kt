/*
 * Renders one lazy-list entry for a user profile: a loading message, a missing-profile message, or
 * a header with follow and message actions. The caller owns all the state. This code reads the
 * flags own, iFollow, requested, priv and followsMe to pick labels and button styles, and writes
 * list, chatOpen and busy. A follow tap goes to followClick, which checks sign-in and busy,
 * launches setFollow on the given scope, then calls reload with profile, stats, me and posts
 * before clearing busy.
 */
package pt.veltetra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.veltetra.app.data.Me
import pt.veltetra.app.data.Post
import pt.veltetra.app.data.Profile
import pt.veltetra.app.data.ProfileStats

/** Bloco de perfil (header + ações). */
@Composable
fun LazyItemScope.UserProfileItem(
    profile: MutableState<Profile?>,
    loading: MutableState<Boolean>,
    canSee: Boolean,
    priv: Boolean,
    own: Boolean,
    iFollow: Boolean,
    requested: Boolean,
    followsMe: Boolean,
    stats: MutableState<ProfileStats>,
    list: MutableState<String?>,
    myUid: String?,
    ctx: Context,
    scope: CoroutineScope,
    vm: MainViewModel,
    uid: String,
    me: State<Me?>,
    busy: MutableState<Boolean>,
    posts: MutableState<List<Post>>,
    chatOpen: MutableState<Boolean>,
) {
    val p = profile.value
    // Loading is checked first, so a null profile during a load shows the loading text, not the
    // missing-profile text.
    when {
        loading.value -> Text("A carregar…")
        p == null     -> Text("Este perfil já não existe.")
        else          -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Follower and following counts are the sizes of the stats lists. Tapping a count sets
            // list to a key only when canSee holds; otherwise the tap does nothing.
            ProfileHeader(
                p.name, p.bio, p.avatarUri, stats.value.posts,
                stats.value.followers.size, stats.value.following.size, false,
                onFollowers = { if (canSee) list.value = "followers" },
                onFollowing = { if (canSee) list.value = "following" },
                isPrivate = priv,
            )
            // Your own profile gets no action row.
            if (!own) {
                // The first matching case wins. For example, a private account that follows you,
                // with no request sent, shows "Pedir para seguir" rather than "Seguir de volta".
                val label = when {
                    iFollow    -> "A seguir ✓"
                    requested  -> "Pedido enviado"
                    priv       -> "Pedir para seguir"
                    followsMe  -> "Seguir de volta"
                    else       -> "Seguir"
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // An existing follow or a pending request gets an outlined button, while a new
                    // follow gets a filled one. Both paths call followClick with the same
                    // arguments.
                    if (iFollow || requested) {
                        OutlinedButton(
                            onClick = {
                                followClick(myUid, ctx, scope, busy, vm, uid, iFollow, requested, priv, profile, stats, me, posts)
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text(label) }
                    } else {
                        Button(
                            onClick = {
                                followClick(myUid, ctx, scope, busy, vm, uid, iFollow, requested, priv, profile, stats, me, posts)
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text(label) }
                    }
                    // Opening the chat needs a signed-in user. Without one, only a toast is shown.
                    OutlinedButton(
                        onClick = {
                            if (myUid == null) {
                                Toast.makeText(ctx, "Entra primeiro no menu (☰) para enviar mensagens", Toast.LENGTH_SHORT).show()
                            } else chatOpen.value = true
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Enviar msg") }
                }
                // This line appears only when the other user follows you, and its wording depends
                // on whether you follow back.
                if (followsMe) {
                    Text(if (iFollow) "Seguem-se mutuamente" else "Esta pessoa segue-te",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Segue, deixa de seguir ou cancela o pedido e depois recarrega o perfil. */
private fun followClick(
    myUid: String?, ctx: Context, scope: CoroutineScope, busy: MutableState<Boolean>,
    vm: MainViewModel, uid: String, iFollow: Boolean, requested: Boolean, priv: Boolean,
    profile: MutableState<Profile?>, stats: MutableState<ProfileStats>,
    me: State<Me?>, posts: MutableState<List<Post>>,
) {
    // When signed out, nothing is launched and busy is left untouched.
    if (myUid == null) {
        Toast.makeText(ctx, "Entra primeiro no menu (☰) para seguir", Toast.LENGTH_SHORT).show(); return
    }
    // Taps that arrive while a previous request is still running are dropped.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // The follow target is true only when neither iFollow nor requested holds. So a current
        // follow or a pending request sends false, which undoes it.
        vm.setFollow(uid, !iFollow && !requested, priv)
        reload(vm, uid, myUid, profile, stats, me, posts)
        // Busy is cleared only after reload finishes, so the buttons stay guarded until the
        // refreshed state is in place.
        busy.value = false
    }
}
