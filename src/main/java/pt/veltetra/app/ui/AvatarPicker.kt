package pt.veltetra.app.ui

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Abre o seletor de imagens do sistema e devolve a ação do botão. A foto escolhida chega como
 * data URI (a app não guarda ficheiros noutro lado), que o DataImage mostra.
 */
@Composable
fun rememberAvatarPicker(onPicked: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // Cancelling the chooser gives no uri, and nothing changes.
        val bytes = uri?.let { ctx.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
            ?: return@rememberLauncherForActivityResult
        val type = ctx.contentResolver.getType(uri) ?: "image/*"
        onPicked("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
    return { launcher.launch("image/*") }
}
