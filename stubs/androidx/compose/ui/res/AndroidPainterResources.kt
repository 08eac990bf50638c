// Host stand-in for Android Compose's painterResource(@DrawableRes id), which desktop Compose lacks:
// reads the bitmap drawable from the app's resources.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(id) { BitmapPainter(resources.openRawResource(id).use { loadImageBitmap(it) }) }
}
