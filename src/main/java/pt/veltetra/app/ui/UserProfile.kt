/*
 * Shows a user's profile as a full-screen dialog. UserProfileDialog loads the profile, follow
 * stats and posts through reload whenever uid changes. It derives visibility and follow flags from
 * those stats and passes everything to UserProfileDialogContent. Follow lists, a nested profile
 * and a chat are layered on top through shared mutable state. Small composables supply the posts
 * heading and the locked or empty notices.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.veltetra.app.data.Me
import pt.veltetra.app.data.Post
import pt.veltetra.app.data.Profile
import pt.veltetra.app.data.ProfileStats
import pt.veltetra.app.ui.theme.coolWhite
import pt.veltetra.app.ui.theme.navy900
import pt.veltetra.app.ui.theme.steel

@Composable
fun UserProfileDialog(
    vm: MainViewModel,
    uid: String,
    onClose: () -> Unit,
) {
    val me = vm.user.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<Profile?>(null) }
    val posts = remember { mutableStateOf<List<Post>>(emptyList()) }
    // Empty stats keep every follow flag false until reload replaces them.
    val stats = remember { mutableStateOf(ProfileStats(0, emptyList(), emptyList())) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val openList = remember { mutableStateOf<String?>(null) }   // "followers" / "following"
    // Picking a user from a follow list sets this, which opens another UserProfileDialog inside
    // this one, each with its own remembered state.
    var drillUid by remember { mutableStateOf<String?>(null) }
    val chatOpen = remember { mutableStateOf(false) }

    // A null myUid makes iFollow, requested and followsMe false, and own can never be true because
    // uid is non-null.
    val myUid = me.value?.uid

    // loading turns false only after reload returns, so an exception thrown by reload leaves it
    // true.
    LaunchedEffect(uid) { reload(vm, uid, myUid, profile, stats, me, posts); loading.value = false }

    val own = myUid == uid
    val priv = profile.value?.isPrivate == true
    val iFollow = myUid != null && myUid in stats.value.followers
    val requested = myUid != null && myUid in stats.value.pending
    val followsMe = myUid != null && myUid in stats.value.following
    // This must match seeAll in reload. For example, a private profile where the viewer is only in
    // pending gives requested = true but canSee = false.
    val canSee = !priv || own || iFollow || me.value?.isAdmin == true

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = navy900) {
            UserProfileDialogContent(
                onClose, canSee, priv, own, iFollow, requested, followsMe, myUid, ctx, scope, vm, uid,
                me, profile, loading, stats, openList, busy, posts, chatOpen,
            )
        }
    }
    // Any value other than "followers" shows the following list.
    openList.value?.let { kind ->
        FollowListDialog(
            vm = vm,
            title = if (kind == "followers") "Seguidores" else "A seguir",
            uids = if (kind == "followers") stats.value.followers else stats.value.following,
            onOpenProfile = { openList.value = null; drillUid = it },
            onClose = { openList.value = null },
        )
    }
    // The nested dialog's onClose clears only drillUid, so closing it returns to this profile.
    drillUid?.let { d ->
        UserProfileDialog(vm = vm, uid = d, onClose = { drillUid = null })
    }
    if (chatOpen.value) {
        // Until the profile loads, the chat gets an empty name.
        ChatDialog(vm, uid, profile.value?.name ?: "", onClose = { chatOpen.value = false })
    }
}

// Private profiles only show posts to the owner, followers and admins.
suspend fun reload(
    vm: MainViewModel, uid: String, myUid: String?, profile: MutableState<Profile?>,
    stats: MutableState<ProfileStats>, me: State<Me?>, posts: MutableState<List<Post>>,
) {
    // Profile and stats are both set before seeAll reads them, so the check uses fresh data.
    profile.value = vm.loadProfile(uid)
    stats.value = vm.statsOf(uid)
    val p = profile.value
    // A null profile has isPrivate != true and is treated as public.
    val seeAll = p?.isPrivate != true ||
        myUid == uid || (myUid != null && myUid in stats.value.followers) || me.value?.isAdmin == true
    // A locked profile stores no posts at all rather than filtered ones.
    posts.value = if (seeAll) vm.postsOf(uid) else emptyList()
}

/**
 * Divider plus the posts heading.
 */
@Composable
fun PostsTitle() {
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

/**
 * Shown in place of posts when the profile is locked.
 */
@Composable
fun LockedNotice() = Text(
    "Perfil privado. Segue para ver as postagens.",
    color = steel,
    fontStyle = FontStyle.Italic,
    modifier = Modifier.padding(top = 8.dp),
)

/**
 * Shown when the visible post list is empty.
 */
@Composable
fun EmptyNotice() = Text(
    "Sem publicações",
    color = steel,
    fontSize = 13.sp,
    modifier = Modifier.padding(top = 4.dp),
)
