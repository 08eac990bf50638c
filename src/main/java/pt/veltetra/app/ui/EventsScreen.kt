/*
 * Renders the events screen. Events and the admin flag are collected from the view model, and the
 * list shows a header item followed by one card per event. Deletion is a two-step flow: a row sets
 * the pending event in shared state, and a confirmation dialog, shown while that state is
 * non-null, calls the view model and then clears it. AnnounceForm gathers a title, date and place
 * and passes them to a callback once all three are filled.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.veltetra.app.data.EventAnnouncement
import pt.veltetra.app.ui.components.DecoCard

@Composable
fun EventsScreen(vm: MainViewModel) {
    val events by vm.events.collectAsStateWithLifecycle()
    // Kept as a State object rather than unwrapped with by, so the components it is passed to
    // receive the State itself.
    val isAdmin = vm.isAdmin.collectAsStateWithLifecycle()
    // Holds the event awaiting confirmation, where null means no dialog is shown; it is passed to
    // every row so any row can request deletion.
    val toDelete = remember { mutableStateOf<EventAnnouncement?>(null) }

    LazyColumn(
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { AdminAnnounceItem(vm, isAdmin) }
        // Keyed by id so each item's state follows its event when the list changes; ids must be
        // unique because LazyColumn rejects duplicate keys.
        items(events, key = { it.id }) { event ->
            DecoCard(false, Modifier.fillMaxWidth()) { AnnouncementRow(event, isAdmin, toDelete) }
        }
    }

    // Clearing toDelete on confirm or dismiss removes the dialog on the next recomposition.
    toDelete.value?.let { e ->
        DeleteEventDialog(
            e,
            onConfirm = { vm.deleteEvent(e.id); toDelete.value = null },
            onDismiss = { toDelete.value = null }
        )
    }
}

@Composable
private fun DeleteEventDialog(e: EventAnnouncement, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onConfirm) { Text("Apagar") }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Cancelar") }
        },
        title = { Text("Apagar este evento?") },
        text = { Text("“${e.title}” será apagado definitivamente.") }
    )
}

@Composable
internal fun AnnounceForm(onSend: (String, String, String) -> Unit) {
    var title by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    DecoCard(true) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Novo anúncio de evento", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(title, { title = it }, label = { Text("Título do evento") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(date, { date = it }, label = { Text("Data e hora") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(place, { place = it }, label = { Text("Local") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Button(
                onClick = {
                    if (title.isNotBlank() && date.isNotBlank() && place.isNotBlank()) {
                        // Trims every field and uppercases the date, so " 12 mai 21h " is sent as
                        // "12 MAI 21H"; whitespace-only input never reaches onSend.
                        onSend(title.trim(), date.trim().uppercase(), place.trim())
                        // The fields reset only after a send, so a press with a blank field keeps
                        // the typed text.
                        title = ""; date = ""; place = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Publicar") }
        }
    }
}
