// Stand-in for AndroidX's ActivityResultLauncher.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.activity.result

class ActivityResultLauncher<I>(private val onLaunch: (I) -> Unit) {
    fun launch(input: I) = onLaunch(input)
}
