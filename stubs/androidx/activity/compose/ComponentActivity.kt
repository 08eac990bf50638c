// Host stand-in for androidx.activity.compose (not served here): setContent keeps the UI in the
// activity with the locals that Android's setContent provides (LocalContext, LocalLifecycleOwner,
// LocalViewModelStoreOwner); rememberLauncherForActivityResult starts an activity for a result.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content,
        )
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val callback = rememberUpdatedState(onResult)
    // Counted, not read off the map: launchers composed in one frame register only after it.
    val code = remember { ++activity.lastRequestCode }
    DisposableEffect(code) {
        activity.resultCallbacks[code] = { resultCode, data -> callback.value(contract.parseResult(resultCode, data)) }
        onDispose { activity.resultCallbacks.remove(code) }
    }
    return remember(code) {
        object : ActivityResultLauncher<I>() {
            @Suppress("DEPRECATION")
            override fun launch(input: I) = activity.startActivityForResult(contract.createIntent(activity, input), code)
        }
    }
}
