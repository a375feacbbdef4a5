// Replacement for androidx.core's ActivityCompat, which is not served here: hands on to the framework.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
