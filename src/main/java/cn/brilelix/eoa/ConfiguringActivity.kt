/*
 * Asks the user for a unit code, looks up the matching base URL over HTTP on a background thread,
 * and on a non-blank reply saves code and URL through the preference delegates, sets isRenewed and
 * closes. A non-cancelable progress dialog covers the screen while the request runs. Toasts report
 * blank input or a failed lookup.
 */
package cn.brilelix.eoa

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.Selection
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView

import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class ConfiguringActivity : AppCompatActivity() {
    var progressDialog: ProgressDialog? = null

    /**
     * Reads and writes go through DelegatesExt.preference, so assigning these in the result
     * callback is what saves the new values.
     */
    var oaCode: String by DelegatesExt.preference(this, OA_CODE, DEFAULT_CODE)
    var baseUrl: String by DelegatesExt.preference(this, BASE_URL, DEFAULT_BASE_URL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuring)
        val copyrightValue = resources.getString(R.string.copyright, DelegatesExt.currentYear)
        val copyrightTextView = findViewById(R.id.copyright) as TextView
        copyrightTextView.text = copyrightValue
        val brilelixLink = Html.fromHtml(resources.getString(R.string.brilelix))
        val brilelixLinkTextView = findViewById(R.id.brilelix) as TextView
        brilelixLinkTextView.movementMethod = LinkMovementMethod.getInstance()
        brilelixLinkTextView.text = brilelixLink
        val oaCodeText = findViewById(R.id.oaCodeText) as TextView
        oaCodeText.text = oaCode
        // Places the cursor after the prefilled code so typing continues at its end.
        Selection.setSelection(oaCodeText.editableText, oaCodeText.text.length)
        progressDialog = ProgressDialog(this)
        progressDialog?.setTitle("请稍等")
        progressDialog?.setMessage("连接服务器中")
        progressDialog?.setCancelable(false)
        findViewById(R.id.getBaseUrlBtn).onClick {
            // isNullOrBlank also rejects whitespace-only input such as "  ", so no request is made
            // for it.
            if(oaCodeText.text == null || oaCodeText.text.isNullOrBlank()){
                toast("请输入有效的单位编码")
            } else {
                progressDialog?.show()
                doAsync {
                    var result: String? = null
                    try {
                        // The raw text is appended to configureUrl, e.g. code 8666 gives a query
                        // ending in code=8666.
                        val url = URL("$configureUrl${oaCodeText.text}")
                        // The whole response body, read as UTF-8, is taken as the base URL.
                        result = url.readText(Charsets.UTF_8)
                    } catch (e: Exception) {
                        Log.e(TAG, "获取单位地址失败")
                        e.printStackTrace()
                    }
                    Log.i(TAG, "baseUrl = $result")
                    uiThread {
                        progressDialog?.hide()
                        // result stays null if the request threw, so a failed request and an empty
                        // reply both show this toast.
                        if (result.isNullOrBlank()) {
                            toast("获取授权失败")
                        } else {
                            oaCode = oaCodeText.text.toString()
                            baseUrl = result!!
                            // Other code can read this companion flag after the activity finishes
                            // to learn that the configuration changed.
                            isRenewed = true
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
    }

    companion object {
        val TAG = "OA_WEB"

        val OA_CODE = "oaCode"
        val DEFAULT_CODE = "8666"

        val BASE_URL = "baseUrl"
        val DEFAULT_BASE_URL = ""

        var isRenewed = false

        // The organisation code is appended to this address to look up its base URL
        val configureUrl = "http://oa.example/wap/server/ajax_geturl.asp?code="
    }
}
