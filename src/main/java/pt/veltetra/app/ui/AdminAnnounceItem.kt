package pt.veltetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The admin-only "add event" form (everyone else sees a read-only note instead). */
@Composable
internal fun LazyItemScope.AdminAnnounceItem(vm: MainViewModel, admin: State<Boolean>) {
    // Reads admin.value during composition, so the form and the read-only note swap whenever that
    // state changes.
    if (admin.value) AnnounceForm(vm::announce)
    else Text("Só o admin pode anunciar eventos.", style = MaterialTheme.typography.bodySmall)
}
