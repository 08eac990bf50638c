// Host stand-in for Android Compose's DialogProperties(…, decorFitsSystemWindows), which desktop
// Compose lacks; the window's insets belong to the host here.
package androidx.compose.ui.window

@Suppress("UNUSED_PARAMETER")
fun DialogProperties(usePlatformDefaultWidth: Boolean, decorFitsSystemWindows: Boolean) =
    DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth)
