// Stand-in for AndroidX Fragment's FragmentActivity: the project uses no fragments.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
