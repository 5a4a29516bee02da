// Stand-in for AndroidX Fragment's FragmentActivity (not served here): the project uses no fragments.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
