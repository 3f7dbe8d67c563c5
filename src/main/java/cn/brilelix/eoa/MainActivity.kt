/*
 * Hosts the organisation's web app in a full-screen WebView. It loads the address kept in
 * preferences, or opens ConfiguringActivity when none is saved. onCreate sets up the window,
 * registers the forced update check and calls initWebView, which wires three inner clients into
 * the view: EOAWebViewClient keeps navigation in the view, EOAWebChromeClient drives the progress
 * bar and file picking, and EOADownloadListener saves files in the background and opens them. File
 * picking spans two calls: the chrome client parks the page's callback in uploadFile, and
 * onActivityResult later hands it the chosen Uri.
 */
package cn.brilelix.eoa

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import com.pgyersdk.update.PgyUpdateManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.tencent.smtt.utils.TbsLog

import java.io.File
import java.net.URLDecoder

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {

    var progressBar: ProgressBar? = null
    var mWebView: WebView? = null
    /**
     * Pending page callback for a file pick; openFileChooser sets it, and onActivityResult answers
     * it once and clears it.
     */
    var uploadFile: ValueCallback<Uri>? = null
    /**
     * Created on the first download and reused for later ones; after each download it is hidden
     * rather than dismissed.
     */
    var mDownloadDialog: ProgressDialog? = null

    /**
     * Backed by DelegatesExt.preference under ConfiguringActivity.BASE_URL, falling back to
     * DEFAULT_BASE_URL; a blank value means no address has been set up.
     */
    var baseUrl: String by DelegatesExt.preference(this, ConfiguringActivity.BASE_URL, ConfiguringActivity.DEFAULT_BASE_URL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The window flag has to be set before setContentView; if setting it fails, the error
            // is printed and start-up goes on without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContentView(R.layout.activity_main)
        // The update check is registered as forced here and unregistered in onDestroy.
        PgyUpdateManager.setIsForced(true)
        PgyUpdateManager.register(this, null)
        initWebView()
    }

    /**
     * 初始化 progressBar
     */
    fun initProgressBar() {
        progressBar = findViewById(R.id.progressBar) as ProgressBar
    }

    /**
     * 初始化 WebView
     */
    fun initWebView() {
        initProgressBar()
        mWebView = findViewById(R.id.content) as WebView
        mWebView?.setWebViewClient(EOAWebViewClient())
        mWebView?.setWebChromeClient(EOAWebChromeClient())
        mWebView?.setDownloadListener(EOADownloadListener())

        val settings = mWebView?.getSettings()
        settings?.setAllowFileAccess(true)
        settings?.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)

        settings?.setSupportZoom(true)
        settings?.setUseWideViewPort(true)
        settings?.setSupportMultipleWindows(false)

        settings?.setAppCacheEnabled(true)
        settings?.setDomStorageEnabled(true)
        settings?.setJavaScriptEnabled(true)
        settings?.setGeolocationEnabled(true)
        // Long.MAX_VALUE lifts any size cap on the page cache; the cache, database and geolocation
        // stores live in private app directories that getDir creates when missing.
        settings?.setAppCacheMaxSize(Long.MAX_VALUE)
        settings?.setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).path)
        settings?.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).path)
        settings?.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).path)
        settings?.setPluginState(WebSettings.PluginState.ON_DEMAND)

        // createInstance has to run before getInstance, which is then used to push cookies to
        // storage.
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().sync()

        // Without a saved organisation address, the set-up screen looks it up first.
        if (baseUrl.isBlank()) {
            startActivity(Intent(this, ConfiguringActivity::class.java))
        } else {
            mWebView?.loadUrl(baseUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from a successful set-up, the new address is loaded.
        if (ConfiguringActivity.isRenewed) {
            ConfiguringActivity.isRenewed = false
            mWebView?.loadUrl(baseUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        TbsLog.d(ConfiguringActivity.TAG, "onActivityResult, requestCode:" + requestCode
                + ",resultCode:" + resultCode)
        when (resultCode) {
            Activity.RESULT_OK ->
                when (requestCode) {
                    // Request code 0 matches the one openFileChooser passes to
                    // startActivityForResult; uploadFile is cleared after one reply, so a later
                    // result cannot answer a stale page request.
                    0 -> {
                        if (null != uploadFile) {
                            val result = if (data == null || resultCode != Activity.RESULT_OK)
                                null
                            else
                                data.getData()
                            uploadFile?.onReceiveValue(result)
                            uploadFile = null
                        }
                    }
                    else -> {
                    }
                }
            // A cancelled pick still answers null, so the page's chooser is released rather than
            // left waiting.
            Activity.RESULT_CANCELED ->
                if (null != uploadFile) {
                    uploadFile?.onReceiveValue(null)
                    uploadFile = null
                }
            else -> {
            }
        }
    }

    fun showDownloadDialog() {
        if (null == mDownloadDialog) {
            mDownloadDialog = ProgressDialog(this)
            mDownloadDialog?.setTitle("下载中")
        }
        mDownloadDialog?.show()
    }

    inner class EOAWebViewClient : WebViewClient() {
        /**
         * Every URL is loaded into this same view; returning true tells the engine that the load
         * was handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            mWebView?.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }

    inner class EOAWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The bar shows while a page loads and hides at 100; for example, 40 keeps it visible.
            if (newProgress < 100) {
                progressBar?.visibility = View.VISIBLE
            } else {
                progressBar?.visibility = View.INVISIBLE
            }
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            Log.i(ConfiguringActivity.TAG, "onShowFileChooser")
            // From API 21 the engine calls this form; the picked Uri reaches the page as an array.
            openFileChooser(ValueCallback { uri -> filePathCallback.onReceiveValue(uri?.let { arrayOf(it) }) }, "", "")
            return true
        }

        /**
         * acceptType and captureType are not used: any file type is offered through a system
         * chooser, and the pick comes back in onActivityResult with request code 0.
         */
        override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String, captureType: String) {
            this@MainActivity.uploadFile = uploadFile
            val i = Intent(Intent.ACTION_GET_CONTENT) //ACTION_GET_CONTENT
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            this@MainActivity.startActivityForResult(
                    Intent.createChooser(i, "选择文件"), 0)
        }
    }

    inner class EOADownloadListener : DownloadListener {
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            try {
                var fileName: String? = null
                if (url != null) {
                    fileName = url.substring(url.lastIndexOf("/") + 1)
                }
                Log.d(ConfiguringActivity.TAG, "0EOADownloadListener fileName >>>  url = " + fileName)
                // Taking File.name after decoding keeps only the final segment, so "..%2Fx"
                // decodes to "../x" and becomes "x"; the bare names "." and ".." are refused next.
                fileName = File(URLDecoder.decode(fileName)).name
                if (fileName == "." || fileName == "..") {
                    throw IllegalArgumentException("invalid file name: " + fileName)
                }
                Log.d(ConfiguringActivity.TAG, "1EOADownloadListener fileName >>>  url = " + fileName)
                val loader = HttpDownloader()
                val sdPath = FileUtils().getSDPATH()
                //使用多线程下载
                showDownloadDialog()
                // downFile runs off the UI thread, and the dialog is hidden and the result handled
                // back on it. A result of 1 or 0 opens the file at sdPath plus the save-path
                // string plus the name; any other value is only logged.
                doAsync {
                    val result = loader.downFile(url, getString(R.string.fileSavePath), fileName)
                    uiThread {
                        mDownloadDialog?.hide()
                        when (result) {
                            1, 0 -> FileUtils.openFile(File(sdPath + getString(R.string.fileSavePath) + fileName), this@MainActivity)
                            else -> Log.e(ConfiguringActivity.TAG, "下载失败")
                        }
                    }
                }

            } catch (e: Exception) {
                // Failures raised before the background task is queued, such as a refused name,
                // are logged here.
                Log.e(ConfiguringActivity.TAG, "下载失败")
                e.printStackTrace()
            }

        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through the page history first; only when no history is left does the default
        // key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(ConfiguringActivity.TAG, "canGoBack = " + mWebView?.canGoBack())
            if (mWebView?.canGoBack() == true) {
                mWebView?.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        mWebView?.destroy()
        // The dialog is dismissed so that its window does not outlive the activity.
        mDownloadDialog?.dismiss()
        PgyUpdateManager.unregister()
    }

}
