/*
 * Builds the body of a side navigation drawer inside a column: a title, a session status line,
 * session actions chosen by whether a user is present, and two buttons that open external links.
 * Each session action closes the drawer by launching on the caller's coroutine scope, because
 * DrawerState.close suspends and click handlers cannot. The auth dialog callback selects sign-in
 * with false or account creation with true, while logout goes through the view model.
 */
package pt.veltetra.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.veltetra.app.data.Me
import pt.veltetra.app.ui.theme.gold

/**
 * Drawer lateral: sessão (Entrar/Criar conta · Sair) + rede social
 * (Instagram, site).
 */
@Composable
internal fun ColumnScope.VeltetraAppDrawerSheetContent(
    scope: CoroutineScope,
    drawer: DrawerState,
    vm: MainViewModel,
    ctx: Context,
    user: Me?,
    setAuthDialog: (Boolean) -> Unit,
) {
    Text("NOCTÉA", Modifier.padding(24.dp), color = gold, style = MaterialTheme.typography.headlineMedium)
    // The null check on me decides both the status text and which session actions appear below.
    val me = user
    Text(
        if (me == null) "Não tens sessão iniciada" else "Sessão iniciada: ${me.name}",
        Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall,
    )
    HorizontalDivider(Modifier.padding(vertical = 12.dp), color = gold.copy(alpha = 0.4f))

    // With no user, two entries open the same auth dialog and differ only in the flag they pass; a
    // signed-in user gets only logout.
    if (me == null) {
        // The dialog flag is set synchronously before the close is launched, so the dialog request
        // does not wait for the drawer animation.
        DrawerItem("Entrar") { setAuthDialog(false); scope.launch { drawer.close() } }
        DrawerItem("Criar conta") { setAuthDialog(true); scope.launch { drawer.close() } }
    } else {
        DrawerItem("Sair") { vm.logout(); scope.launch { drawer.close() } }
    }

    HorizontalDivider(Modifier.padding(vertical = 12.dp), color = gold.copy(alpha = 0.4f))
    Text("SEGUE-NOS", Modifier.padding(horizontal = 24.dp, vertical = 4.dp), color = gold, style = MaterialTheme.typography.bodySmall)
    // Each link button hands the caller's context to openLink; the icon has no content description
    // because the text beside it labels the button.
    OutlinedButton({ openLink(ctx, "https://www.instagram.com/example_profile/") }, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp), border = BorderStroke(1.dp, gold.copy(alpha = 0.6f))) {
        Icon(Icons.Default.Language, null, Modifier.size(18.dp))
        Text("Instagram", Modifier.padding(start = 8.dp))
    }
    OutlinedButton({ openLink(ctx, "https://site.example") }, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp), border = BorderStroke(1.dp, gold.copy(alpha = 0.6f))) {
        Icon(Icons.Default.Language, null, Modifier.size(18.dp))
        Text("Website", Modifier.padding(start = 8.dp))
    }
}
