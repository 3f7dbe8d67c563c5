/*
 * Initialises the QbSdk web environment and registers PgyCrashManager crash reporting whenever the
 * application process starts.
 */
package cn.brilelix.eoa

import android.app.Application

import com.pgyersdk.crash.PgyCrashManager
import com.tencent.smtt.sdk.QbSdk

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        QbSdk.initX5Environment(this, null)
        PgyCrashManager.register(this)
    }
}
