package cn.brilelix.eoa

import android.widget.TextView
import com.pgyersdk.crash.PgyCrashManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun startsTheAppAndTheWelcomeScreenLeadsToTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(app, PgyCrashManager.context)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Computed as the app computes it, so the test holds in any year.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("Copyright © $year Brilelix", (welcome.findViewById(R.id.copyright) as TextView).text.toString())

        // Runs main-looper tasks due within three seconds of virtual time, so a delayed start
        // fires without real waiting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(welcome.isFinishing)
    }
}
