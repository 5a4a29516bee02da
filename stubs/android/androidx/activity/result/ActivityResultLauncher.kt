// Stand-in for AndroidX's ActivityResultLauncher (not served here).
package androidx.activity.result

class ActivityResultLauncher<I>(private val onLaunch: (I) -> Unit) {
    fun launch(input: I) = onLaunch(input)
}
