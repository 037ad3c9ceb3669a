// Stand-in for the uni-app UTS runtime's UTSAndroid, written from the plug-in's calls: the host
// hands in its activity; permissions are checked and asked for through that activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private var uniActivity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        refused: (Boolean, UTSArray<String>) -> Unit
    ) {
        activity.requestPermissions(permissions.toTypedArray(), 0)
        val denied = UTSArray.fromNative(permissions.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        })
        if (denied.isEmpty()) granted(true, permissions) else refused(false, denied)
    }
}
