/*
 * Shows one event announcement as a row: a gold date, then title and place stacked in a column.
 * For admins it adds a delete button. The button only writes the announcement into the shared
 * toDelete state, leaving the actual removal to whatever observes it.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.veltetra.app.data.EventAnnouncement
import pt.veltetra.app.ui.theme.gold

/** One announcement line: date, title, place — plus a delete affordance for the admin. */
@Composable
internal fun AnnouncementRow(
    a: EventAnnouncement,
    admin: State<Boolean>,
    toDelete: MutableState<EventAnnouncement?>,
) = Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    Text(a.date, color = gold, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.width(14.dp))
    // Weight 1f lets the column take all width left after the date, which pushes any delete button
    // to the row's right edge.
    Column(Modifier.weight(1f)) {
        Text(a.title, style = MaterialTheme.typography.titleMedium)
        Text(a.place, style = MaterialTheme.typography.bodySmall)
    }
    // Reading admin.value here makes the row recompose when admin status changes.
    if (admin.value) {
        // The click sets a pending deletion; nothing is removed at this point.
        TextButton(
            onClick = { toDelete.value = a },
            content = { Text("Apagar", color = MaterialTheme.colorScheme.error) },
        )
    }
}
