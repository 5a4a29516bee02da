// Stand-in for AndroidX Activity's ComponentActivity: a plain android.app.Activity
// that keeps the Compose content handed to setContent, for the phone window and the tests to show.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

// Edge-to-edge drawing has nothing to do off a real screen.
fun ComponentActivity.enableEdgeToEdge() {}
