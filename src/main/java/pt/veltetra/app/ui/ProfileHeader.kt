/*
 * Renders a profile header: an avatar inside a gradient ring, a row of three counters, the name
 * with optional badges, and the bio. The follower and following counters call the callbacks they
 * are given, while the posts counter has no click action. FollowListDialog shows a full-screen
 * dialog, fills a list of profiles asynchronously from the given uids, and passes that state to
 * FollowListDialogContent.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pt.veltetra.app.data.Profile
import pt.veltetra.app.ui.components.DataImage
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy700
import pt.veltetra.app.ui.theme.navy900
import java.util.Locale

/** Cabeçalho de perfil. */
@Composable
fun ProfileHeader(
    name: String,
    bio: String,
    avatarUri: String?,
    posts: Int?,
    followers: Int,
    following: Int,
    isAdmin: Boolean,
    onFollowers: () -> Unit,
    onFollowing: () -> Unit,
    isPrivate: Boolean = false,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Modifier order matters here: the 3dp ring is drawn on the outer 88dp box, then the
            // 5dp padding shrinks the clipped navy circle to 78dp, which leaves a 2dp gap between
            // the ring and the avatar.
            Box(
                Modifier
                    .size(88.dp)
                    .border(3.dp, Brush.sweepGradient(listOf(gold, navy700, gold)), CircleShape)
                    .padding(5.dp)
                    .clip(CircleShape)
                    .background(navy700),
                contentAlignment = Alignment.Center
            ) {
                if (avatarUri != null) {
                    DataImage(avatarUri, name, Modifier.fillMaxSize(), ContentScale.Crop)
                } else {
                    // With no avatar, the first character of the name is uppercased with
                    // Locale.ROOT, so "ana" shows "A" regardless of device locale; an empty name
                    // shows "?".
                    Text(name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?", color = gold, fontSize = 34.sp)
                }
            }
            // weight(1f) gives the counters whatever width remains after the 88dp avatar and the
            // 16dp gap.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // A null post count shows a dash, and passing null for onClick makes this counter
                // not clickable.
                Stat(posts?.toString() ?: "–", "posts", null)
                Stat(followers.toString(), "seguidores", onFollowers)
                Stat(following.toString(), "a seguir", onFollowing)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The suffix is added only when isPrivate is true, and the if-expression is
            // concatenated onto the name as a whole.
            Text(name + if (isPrivate) " \uD83D\uDD12" else "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The spacer sits inside the same branch, so a non-admin name has no trailing gap.
            if (isAdmin) {
                Spacer(Modifier.width(8.dp))
                Surface(color = gold) {
                    Text("ADMIN", color = navy900, fontWeight = FontWeight.Black, fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
        // A bio that is empty or only whitespace is replaced by the placeholder text.
        Text(bio.ifBlank { "Sem biografia." }, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Stat(value: String, label: String, onClick: (() -> Unit)?) {
    // Clipping comes before clickable so the ripple stays inside the small shape, and padding
    // comes after it so the padded area is also part of the touch target.
    Column(
        Modifier
            .clip(MaterialTheme.shapes.small)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

/** Lista de perfis (seguidores / a seguir), carregada a partir dos uids. */
@Composable
fun FollowListDialog(
    vm: MainViewModel,
    title: String,
    uids: List<String>,
    onOpenProfile: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Without a key, remember keeps this state across recompositions; null means loadProfiles has
    // not returned yet.
    val people = remember { mutableStateOf<List<Profile>?>(null) }
    // The effect restarts whenever uids changes by equality and cancels the previous load, but
    // people is not reset to null, so the old list stays visible until the new result is assigned.
    LaunchedEffect(uids) { people.value = vm.loadProfiles(uids) }
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = navy900) {
            FollowListDialogContent(title, people, onOpenProfile, onClose)
        }
    }
}
