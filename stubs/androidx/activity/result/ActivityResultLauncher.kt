// Host stand-in for androidx.activity.result.ActivityResultLauncher (not served here).
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
