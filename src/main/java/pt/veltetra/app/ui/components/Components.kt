package pt.veltetra.app.ui.components

import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.veltetra.app.ui.theme.Card2
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy700
import pt.veltetra.app.ui.theme.steel

/** Cartão da app; o destacado (admin, formulários) leva contorno dourado. */
@Composable
fun DecoCard(highlight: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Card2),
        border = BorderStroke(1.dp, if (highlight) gold else steel.copy(alpha = 0.3f)),
        content = content,
    )
}

/** Foto redonda, ou a inicial do nome quando não há foto. */
@Composable
fun Avatar(name: String, uri: String?, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(navy700), contentAlignment = Alignment.Center) {
        if (!uri.isNullOrEmpty()) DataImage(uri, name, Modifier.fillMaxSize(), ContentScale.Crop)
        else Text(name.firstOrNull()?.uppercase() ?: "?", color = gold, fontSize = (size.value * 0.4f).sp)
    }
}

/** Mostra uma imagem guardada como data URI (data:image/…;base64,…). */
@Composable
fun DataImage(uri: String, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val bitmap = remember(uri) {
        runCatching { loadImageBitmap(Base64.decode(uri.substringAfter(','), Base64.DEFAULT).inputStream()) }.getOrNull()
    }
    if (bitmap != null) Image(bitmap, contentDescription, modifier, contentScale = contentScale)
    else Box(modifier.background(navy700))
}
