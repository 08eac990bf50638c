package pt.veltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.veltetra.app.ui.components.DecoCard
import pt.veltetra.app.ui.theme.Muted
import pt.veltetra.app.ui.theme.gold
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Avisos: as minhas notificações e os eventos novos, os mais recentes primeiro; os por ler com um ponto. */
@Composable
fun NotificationsScreen(vm: MainViewModel) {
    val notifications by vm.notifications.collectAsStateWithLifecycle()
    val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.ROOT)
    LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (notifications.isEmpty()) item { Text("Sem avisos.", style = MaterialTheme.typography.bodyMedium) }
        items(notifications, key = { it.id }) { n ->
            DecoCard(n.unread, Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (n.unread) { Badge(containerColor = gold); Spacer(Modifier.width(10.dp)) }
                    Column {
                        Text(n.text, fontWeight = if (n.unread) FontWeight.Bold else FontWeight.Normal)
                        Text(fmt.format(Date(n.ts)), color = Muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
