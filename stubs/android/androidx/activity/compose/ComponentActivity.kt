// Stand-in for AndroidX activity-compose: setContent keeps the content, wrapped so
// that LocalContext gives the activity; rememberLauncherForActivityResult answers from its contract.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
    val context = LocalContext.current
    val latest = rememberUpdatedState(onResult)
    return remember(contract::class) { ActivityResultLauncher { input -> latest.value(contract.answer(context, input)) } }
}
