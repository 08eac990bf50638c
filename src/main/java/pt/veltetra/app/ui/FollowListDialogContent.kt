/*
 * Shows a full-screen list of profiles under a header with a close button and a title. The caller
 * owns the people state: a null value shows a loading message, an empty list shows a "nobody yet"
 * message, and otherwise each profile becomes a tappable card. Both the card and its "Ver" button
 * report the profile's uid through onOpenProfile, and closing is left entirely to onClose.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.veltetra.app.data.Profile
import pt.veltetra.app.ui.components.Avatar
import pt.veltetra.app.ui.theme.Card2
import pt.veltetra.app.ui.theme.Muted
import pt.veltetra.app.ui.theme.gold

/**
 * Holds no state of its own; reading people.value during composition makes this content recompose
 * whenever the caller replaces the list.
 */
@Composable
fun FollowListDialogContent(
    title: String,
    people: MutableState<List<Profile>?>,
    onOpenProfile: (String) -> Unit,
    onClose: () -> Unit,
) {
    // systemBarsPadding keeps the header and list clear of the status and navigation bars.
    Column(Modifier.systemBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(onClose, Modifier.padding(6.dp)) { Icon(Icons.Default.Close, null) }
            Text(title, color = gold, style = MaterialTheme.typography.titleLarge)
        }
        // null means the list is still loading
        val list = people.value
        // The null check runs first, so the empty message appears only once loading has finished.
        when {
            list == null -> Text("A carregar…", Modifier.padding(16.dp))
            list.isEmpty() -> Text("Ainda ninguém.", Modifier.padding(16.dp))
            else -> LazyColumn(
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique within the list, and Compose rejects a repeated uid, so the
                // caller must not pass the same profile twice.
                items(list, key = { it.uid }) { p ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Card2)
                            .clickable { onOpenProfile(p.uid) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(p.name, p.avatarUri, 42.dp)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(p.name, fontWeight = FontWeight.SemiBold)
                            // The handle is derived from the display name, so "Ana" shows as
                            // "@ana" and any spaces are kept.
                            Text("@${p.name.lowercase()}", color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The weighted spacer takes the leftover width, pushing the button to the
                        // row's end.
                        Spacer(Modifier.weight(1f))
                        // Does the same as tapping the card, so both paths open the same profile.
                        OutlinedButton(onClick = { onOpenProfile(p.uid) }) {
                            Text("Ver", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
