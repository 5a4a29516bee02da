// Stand-in for AndroidX's activity-result contracts: each contract answers on the
// spot, since no other activity runs. The permission one reads the app's granted permissions; the
// camera one has no camera and answers null.
// Central serves it only as an Android AAR, which this build can't use (see the README).
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap

abstract class ActivityResultContract<I, O> {
    abstract fun answer(context: Context, input: I): O
}

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String): Boolean =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }

    class TakePicturePreview : ActivityResultContract<Void?, Bitmap?>() {
        override fun answer(context: Context, input: Void?): Bitmap? = null
    }
}
