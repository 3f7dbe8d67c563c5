/*
 * Robolectric tests for the set-up screen that looks up the organisation's address from a unit
 * code. Each test starts MainActivity and builds the set-up screen from the intent it started,
 * then fills the code field and clicks the button. Lookups go to a local HTTP server whose body is
 * the address; lookups records each request URI.
 */
package cn.brilelix.eoa

import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ConfiguringActivityTest {
    val lookups = mutableListOf<String>()
    /**
     * A var so a test can change what later lookups return.
     */
    var answer = "http://oa.test/wap/"
    val server = serve { lookups.add(it.requestURI.toString()); 200 to answer.toByteArray() }

    // The lookup server's http address reaches the local server through the JVM's proxy.
    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    @After
    fun tearDown() {
        // The proxy properties are JVM-wide, so they are cleared for the next test.
        server.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Declared after the init block, so both activities are built only once the proxy points at
     * the local server.
     */
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val configuring = Robolectric.buildActivity(ConfiguringActivity::class.java,
            shadowOf(main.get()).nextStartedActivity).setup().get()
    val baseUrl get() = configuring.baseUrl

    fun text(id: Int) = (configuring.findViewById(id) as TextView).text

    fun submit(code: String) {
        (configuring.findViewById(R.id.oaCodeText) as TextView).text = code
        configuring.findViewById(R.id.getBaseUrlBtn).performClick()
    }

    @Test
    fun theMainScreenLoadsTheAddressThatTheSetUpLooksUp() {
        assertEquals("Copyright © ${Calendar.getInstance().get(Calendar.YEAR)} Brilelix", text(R.id.copyright).toString())
        assertEquals(1, (text(R.id.brilelix) as Spanned).getSpans(0, 8, URLSpan::class.java).size)
        assertEquals("8666", text(R.id.oaCodeText).toString())

        submit("1234")
        // Pumps the main looper until the background lookup has finished and the screen closes.
        waitFor { configuring.isFinishing }
        // The URI is absolute because the request came through the proxy, so the lookup host
        // appears in full.
        assertEquals(listOf("http://oa.example/wap/server/ajax_geturl.asp?code=1234"), lookups)
        assertEquals("1234", configuring.oaCode)
        assertEquals("http://oa.test/wap/", baseUrl)

        // The test expects resuming to load the address just saved.
        main.pause().resume()
        assertEquals(baseUrl, shadowOf(main.get().mWebView!!.view as android.webkit.WebView).lastLoadedUrl)
        assertFalse(ConfiguringActivity.isRenewed)
    }

    @Test
    fun aBlankCodeOrNoAddressIsRefusedAndNothingIsSaved() {
        // Blank input is refused before any request is made.
        submit(" ")
        assertEquals("请输入有效的单位编码", ShadowToast.getTextOfLatestToast())
        assertEquals(0, lookups.size)

        // An empty body counts as no address.
        answer = ""
        submit("1234")
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("获取授权失败", ShadowToast.getTextOfLatestToast())

        // With the server stopped the connection fails; the refused blank and this call add no
        // lookup, so lookups stays at 1.
        server.stop(0)
        submit("1234")
        waitFor { ShadowToast.shownToastCount() == 3 }
        assertEquals("获取授权失败", ShadowToast.getTextOfLatestToast())
        assertEquals(1, lookups.size)
        assertEquals("", baseUrl)
        assertFalse(configuring.isFinishing)
    }
}
