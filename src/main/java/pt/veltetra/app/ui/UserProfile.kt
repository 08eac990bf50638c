package pt.veltetra.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pt.veltetra.app.data.Post
import pt.veltetra.app.data.Profile
import pt.veltetra.app.data.ProfileStats
import pt.veltetra.app.ui.theme.coolWhite
import pt.veltetra.app.ui.theme.cyan
import pt.veltetra.app.ui.theme.navy900
import pt.veltetra.app.ui.theme.steel

@Composable
fun UserProfileDialog(
    vm: MainViewModel,
    uid: String,
    onClose: () -> Unit,
) {
    val me by vm.user.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<Profile?>(null) }
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    var stats by remember { mutableStateOf(ProfileStats(0, emptyList(), emptyList())) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var openList by remember { mutableStateOf<String?>(null) }   // "fwers" / "fwing"
    var drillUid by remember { mutableStateOf<String?>(null) }
    var chatOpen by remember { mutableStateOf(false) }

    val myUid = me?.uid

    // Private profiles only show posts to the owner, followers and admins.
    suspend fun reload() {
        profile = vm.loadProfile(uid)
        stats = vm.statsOf(uid)
        val p = profile
        // Followers come from the stats just loaded above, so stats must be fetched before this
        // check. A hidden profile gets an empty list, and the posts are never requested.
        val seeAll = p?.isPrivate() != true ||
            myUid == uid || (myUid != null && myUid in stats.followers) || me?.isAdmin() == true
        posts = if (seeAll) vm.postsOf(uid) else emptyList()
    }
    // Keyed on uid, so opening this dialog for another user reloads everything. The loading flag
    // clears only after the first reload returns.
    LaunchedEffect(uid) { reload(); loading = false }

    val own = myUid == uid
    val priv = profile?.isPrivate() == true
    val iFollow = myUid != null && myUid in stats.followers
    val requested = myUid != null && myUid in stats.pending
    val followsMe = myUid != null && myUid in stats.following
    // This repeats the visibility rule in reload() against the current state. It picks the
    // private-profile message, since a hidden profile's posts list is already empty.
    val canSee = !priv || own || iFollow || me?.isAdmin() == true

    // Turning off the platform width lets the Surface fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = navy900) {
            Column {
                Row(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = cyan)
                        Spacer(Modifier.width(6.dp))
                        Text("Nocteas", color = cyan, fontSize = 16.sp)
                    }
                }
                // The spinner shows only on first load. Later reloads keep the current content on
                // screen.
                if (loading && profile == null) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        contentPadding = PaddingValues(bottom = 200.dp),
                    ) {
                        item {
                            Profile(
                                uid = uid,
                                profile = profile,
                                chip = profile?.chip(me?.isAdmin() == true),
                                own = own,
                                priv = priv,
                                iFollow = iFollow,
                                requested = requested,
                                followsMe = followsMe,
                                posts = posts,
                                stats = stats,
                                canSee = canSee,
                                me = me,
                                busy = busy,
                                onFollow = {
                                    if (myUid == null) return@Profile
                                    scope.launch {
                                        busy = true
                                        runCatching {
                                            // Unfollowing also withdraws a pending request.
                                            // Private profiles get a follow request instead of a
                                            // direct follow.
                                            if (iFollow || requested) vm.unfollow(uid)
                                            else vm.follow(uid, if (priv) "request" else "notify")
                                            // The reload runs inside runCatching, so a failed
                                            // refresh after a successful follow also shows the
                                            // toast.
                                            reload()
                                        }.onFailure {
                                            Toast.makeText(
                                                ctx,
                                                it.message ?: "Falha a (des)seguir",
                                                Toast.LENGTH_LONG,
                                            ).show()
                                        }
                                        // busy is cleared on both success and failure, because
                                        // runCatching holds the exception here.
                                        busy = false
                                    }
                                },
                                onShowFwers = { openList = "fwers" },
                                onShowFwing = { openList = "fwing" },
                                onChat = { chatOpen = true },
                            )
                        }
                        item {
                            HorizontalDivider(
                                color = steel.copy(0.3f),
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                            Text(
                                "Publicações",
                                color = coolWhite,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        item {
                            when {
                                // There is no else branch, so nothing is drawn here when posts are
                                // visible and present.
                                !canSee -> Text(
                                    "Perfil privado. Segue para ver as postagens.",
                                    color = steel,
                                    fontStyle = FontStyle.Italic,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                                posts.isEmpty() -> Text(
                                    "Sem publicações",
                                    color = steel,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                        // Keying rows by post id lets each card keep its state when reload()
                        // replaces the list.
                        items(posts, key = { it.id }) { p ->
                            val authorChip = profile?.chip(me?.isAdmin() == true)
                            PostCard(
                                post = p,
                                profile = profile,
                                chip = authorChip,
                                me = me,
                                isAdmin = me?.isAdmin() == true,
                                isFollowed = p.uid in stats.following,
                                isFollower = p.uid in stats.followers,
                                onAvatarClick = null,
                                onReact = { e ->
                                    if (myUid != null) scope.launch { runCatching { vm.reactPost(uid, p.id, myUid, e) } }
                                },
                                onReply = { text ->
                                    scope.launch { runCatching { vm.comment(uid, p.id, text) } }
                                },
                                onDelete = { cid ->
                                    scope.launch { runCatching { vm.deleteComment(uid, p.id, cid); reload() } }
                                },
                                onEiliminatePost = {
                                    scope.launch {
                                        busy = true
                                        // Admin removal reloads so the erased post leaves the
                                        // list. busy is reset after either outcome.
                                        runCatching { vm.erasePostAdmin(uid, p.id); reload() }
                                            .onFailure {
                                                Toast.makeText(ctx, it.message ?: "Falha a eliminar", Toast.LENGTH_LONG).show()
                                            }
                                        busy = false
                                    }
                                },
                                onViewPermanently = { },
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
            }
        }
    }
    // Any value other than "fwers" shows the following list.
    openList?.let { kind ->
        FollowListDialog(
            vm = vm,
            title = if (kind == "fwers") "Seguidores" else "A seguir",
            uids = if (kind == "fwers") stats.followers else stats.following,
            onPick = { openList = null; drillUid = it },
            onClose = { openList = null },
        )
    }
    // Opening a drilled-down profile nests a new instance of this dialog with its own state.
    // Closing it returns to this one.
    drillUid?.let { d ->
        UserProfileDialog(vm = vm, uid = d, onClose = { drillUid = null })
    }
    if (chatOpen) {
        ChatDialog(vm, uid, profile?.name ?: "", onClose = { chatOpen = false })
    }
}
