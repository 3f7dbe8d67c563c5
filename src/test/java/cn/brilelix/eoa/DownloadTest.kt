/*
 * Robolectric tests for downloads started from the main screen's page. A saved base URL lets
 * MainActivity set up; a local server answers paths containing "missing" with 404 and others with
 * the body "minutes". download() hands a URL on that server to the page's download listener, and
 * openedFile() waits for the view intent that opens the saved file.
 */
package cn.brilelix.eoa

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    val requests = mutableListOf<String>()
    val server = serve { requests.add(it.requestURI.path); if ("missing" in it.requestURI.path) 404 to ByteArray(0) else 200 to "minutes".toByteArray() }

    init {
        // Runs before the activity field, so set-up finds an address already saved.
        saveBaseUrl("http://oa.test/wap/")
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val saveDir = FileUtils().getSDPATH() + activity.getString(R.string.fileSavePath)

    @After
    fun stopServer() = server.stop(0)

    /** Clicks a download link on the page, as the engine reports it to the listener. */
    fun download(path: String) {
        val page = activity.mWebView!!.view as android.webkit.WebView
        // Only the URL matters; user agent, disposition and MIME type are empty, and 7 is the
        // length of "minutes".
        shadowOf(page).downloadListener.onDownloadStart("http://127.0.0.1:${server.address.port}$path", "", "", "", 7)
    }

    fun openedFile(): Intent {
        // Peeks so that waiting does not consume the intent returned below.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun aDownloadedFileIsSavedAndOpenedOnceFetched() {
        // The percent-encoded name is expected on disk in decoded form.
        download("/files/%E4%BC%9A%E8%AE%AE.pdf")
        // A progress dialog shows while fetching and is gone once the file opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val view = openedFile()
        val saved = File(saveDir + "会议.pdf")
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(saved), view.data)
        assertEquals("application/pdf", view.type)
        assertEquals("minutes", saved.readText())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // The same name again opens the existing file without a second request.
        download("/files/%E4%BC%9A%E8%AE%AE.pdf")
        assertEquals(Uri.fromFile(saved), openedFile().data)
        assertEquals(1, requests.size)
    }

    @Test
    fun aFailedDownloadOpensNothingAndLeavesNoFile() {
        download("/files/missing.pdf")
        waitFor { requests.isNotEmpty() && !ShadowDialog.getLatestDialog().isShowing }
        assertNull(shadowOf(activity).nextStartedActivity)
        // list() is null when the directory was never made, which also counts as empty.
        assertEquals(listOf<String>(), File(saveDir).list()?.toList() ?: listOf<String>())
    }

    @Test
    fun theFileNameIsCutToItsLastPartAndDotsAreRefused() {
        // %2F is an encoded slash; only the part after the last one is kept, so the file lands in
        // saveDir.
        download("/files/..%2F..%2Freport.doc")
        assertEquals(Uri.fromFile(File(saveDir + "report.doc")), openedFile().data)

        // A bare ".." is refused: no request beyond the first and nothing opened.
        download("/files/..")
        assertEquals(1, requests.size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
