package pt.veltetra.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val navy900 = Color(0xFF0B1526)
val navy800 = Color(0xFF13213A)
val navy700 = Color(0xFF1E3355)
val gold = Color(0xFFD4AF37)
val Cream = Color(0xFFF4EDDC)
val Card2 = Color(0xFF182A47)
val Muted = Color(0xFF9AA7BA)
val coolWhite = Color(0xFFE6ECF5)
val cyan = Color(0xFF5CC8E8)
val steel = Color(0xFF7F8FA8)

@Composable
fun VeltetraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = gold, onPrimary = navy900, secondary = cyan, onSecondary = navy900,
            background = navy900, onBackground = coolWhite, surface = navy800, onSurface = coolWhite,
            surfaceVariant = navy700, onSurfaceVariant = Muted, outline = steel,
        ),
        content = content,
    )
}
