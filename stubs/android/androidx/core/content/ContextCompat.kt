// Stand-in for AndroidX Core's ContextCompat.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
