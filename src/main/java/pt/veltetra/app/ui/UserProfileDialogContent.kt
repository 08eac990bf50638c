/*
 * Shows a user's profile as a column with a fixed close button above a scrolling list that holds a
 * header item and then a posts section. The caller owns every state holder passed in. This
 * function reads only loadingState, profileState, postsState and canSee to decide which list items
 * exist, and passes the rest to UserProfileItem. Posts appear only once loading has finished with
 * a non-null profile.
 */
package pt.veltetra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pt.veltetra.app.data.Me
import pt.veltetra.app.data.Post
import pt.veltetra.app.data.Profile
import pt.veltetra.app.data.ProfileStats

/** Conteúdo do perfil: cabeçalho + posts só se puder ver. */
@Composable
fun UserProfileDialogContent(
    onClose: () -> Unit,
    canSee: Boolean,
    priv: Boolean,
    own: Boolean,
    iFollow: Boolean,
    requested: Boolean,
    followsMe: Boolean,
    myUid: String?,
    ctx: Context,
    scope: CoroutineScope,
    vm: MainViewModel,
    uid: String,
    meState: State<Me?>,
    profileState: MutableState<Profile?>,
    loadingState: MutableState<Boolean>,
    statsState: MutableState<ProfileStats>,
    listState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    postsState: MutableState<List<Post>>,
    chatOpenState: MutableState<Boolean>,
) {
    // systemBarsPadding keeps both the close button and the list clear of the status and
    // navigation bars.
    Column(
        modifier = Modifier
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // botão fechar
        TextButton(
            onClick = onClose,
            modifier = Modifier.padding(6.dp),
        ) { Text("Fechar") }

        // Only this list scrolls, so the close button stays in place above it.
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // Passing the MutableState holders instead of their values lets the header read
                // and update the same state this screen shares with its caller.
                UserProfileItem(
                    profile = profileState,
                    loading = loadingState,
                    canSee = canSee,
                    priv = priv,
                    own = own,
                    iFollow = iFollow,
                    requested = requested,
                    followsMe = followsMe,
                    stats = statsState,
                    list = listState,
                    myUid = myUid,
                    ctx = ctx,
                    scope = scope,
                    vm = vm,
                    uid = uid,
                    me = meState,
                    busy = busyState,
                    posts = postsState,
                    chatOpen = chatOpenState,
                )
            }

            // While loading, or when loading ends with a null profile, the list holds only the
            // header.
            if (!loadingState.value && profileState.value != null) {
                item { PostsTitle() }

                // When canSee is false, the locked notice replaces the posts even if postsState
                // holds some.
                if (!canSee) {
                    item { LockedNotice() }
                } else {
                    // With an empty list, the items call below adds nothing, so the empty notice
                    // is the only thing shown.
                    if (postsState.value.isEmpty()) {
                        item { EmptyNotice() }
                    }
                    // Keying by post id keeps each row's state with its post when the list
                    // changes, and ids must be unique because LazyColumn rejects duplicate keys.
                    items(
                        postsState.value,
                        key = { it.id },
                    ) { post ->
                        PostCard(post)
                    }
                }
            }
        }
    }
}
