// Stand-in for the Pgyer crash-report service, which can't be had here: it keeps the context it
// is registered with and sends nothing.
package com.pgyersdk.crash

import android.content.Context

object PgyCrashManager {
    var context: Context? = null

    fun register(context: Context) {
        this.context = context
    }
}
