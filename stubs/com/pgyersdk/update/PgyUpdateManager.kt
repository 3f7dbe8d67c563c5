// Stand-in for the Pgyer update service, which can't be had here: it keeps whether the check is
// forced and which activity registered it, and makes no network call.
package com.pgyersdk.update

import android.app.Activity

object PgyUpdateManager {
    var isForced = false
    var activity: Activity? = null

    fun setIsForced(forced: Boolean) {
        isForced = forced
    }

    fun register(activity: Activity, authority: String?) {
        this.activity = activity
    }

    fun unregister() {
        activity = null
    }
}
