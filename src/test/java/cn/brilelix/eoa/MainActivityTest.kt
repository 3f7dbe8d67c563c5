/*
 * Robolectric tests for the main screen, built once per test with a saved base URL. They cover the
 * first page load and update-check registration, links kept inside the page, the progress bar,
 * teardown, the back key walking page history, and the file chooser answering a page's file input.
 */
package cn.brilelix.eoa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import com.pgyersdk.update.PgyUpdateManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        // Runs before the controller field, so setup loads this address.
        saveBaseUrl("http://oa.test/wap/")
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    /**
     * Cast to the platform WebView so Robolectric's shadow can read its clients and history.
     */
    val page = activity.mWebView!!.view as android.webkit.WebView

    @Test
    fun showsTheOfficePagesAndRegistersTheUpdateCheck() {
        // The update check is expected to be forced and registered with this activity.
        assertTrue(PgyUpdateManager.isForced)
        assertSame(activity, PgyUpdateManager.activity)
        assertEquals("http://oa.test/wap/", shadowOf(page).lastLoadedUrl)

        // True means the client handled the link itself, by loading it in the same page.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "http://oa.test/wap/a.asp"))
        assertEquals("http://oa.test/wap/a.asp", shadowOf(page).lastLoadedUrl)

        val progressBar = activity.findViewById(R.id.progressBar)
        // Any progress below 100 shows the bar; 100 hides it.
        shadowOf(page).webChromeClient.onProgressChanged(page, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        assertEquals(View.INVISIBLE, progressBar.visibility)

        // Full teardown must unregister the update check and destroy the page.
        controller.pause().stop().destroy()
        assertNull(PgyUpdateManager.activity)
        assertTrue(shadowOf(page).wasDestroyCalled())
    }

    @Test
    fun backWalksThePageHistoryThenClosesTheScreen() {
        // Two entries give exactly one step to go back.
        shadowOf(page).pushEntryToHistory("http://oa.test/wap/")
        shadowOf(page).pushEntryToHistory("http://oa.test/wap/a.asp")
        // A full press needs both the down and the up event.
        fun back() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // The first back goes back one page; the second finds no history, so goBack stays at one
        // call and the activity finishes.
        back()
        assertFalse(activity.isFinishing)
        back()
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFileInputHandsThePageOneValueFromTheChooser() {
        val received = mutableListOf<Array<Uri>?>()
        fun chooseFile(): Intent {
            // True tells the page its callback will be answered.
            assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { received.add(it) }, null))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(0, request.requestCode)
            val content = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, content.action)
            assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))
            assertEquals("*/*", content.type)
            return request.intent
        }

        val picked = Uri.parse("content://files/report.doc")
        val chooser = chooseFile()
        // A second result for the same chooser is ignored, so the page gets exactly one value.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(picked), received.single())

        // A cancelled pick still answers the page, with null.
        shadowOf(activity).receiveResult(chooseFile(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), received.drop(1))
    }
}
