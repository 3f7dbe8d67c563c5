/*
 * Downloads a URL to a file under the external storage root, writing to a ".part" sibling first
 * and renaming it only after the whole body is copied.
 */
package cn.brilelix.eoa

import android.util.Log
import java.io.File
import java.net.URL

class HttpDownloader {
    /**
     * 把 url 下载到 SD 卡的 path 目录下，保存为 fileName。
     * @return 0 下载成功，1 文件已存在，-1 下载失败
     */
    fun downFile(url: String?, path: String, fileName: String?): Int {
        val file = File(FileUtils().getSDPATH() + path + fileName)
        // An existing file is returned as 1 without any request.
        if (file.exists()) {
            return 1
        }
        val part = File(file.path + ".part")
        try {
            file.parentFile?.mkdirs()
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            if (part.renameTo(file)) {
                return 0
            }
        } catch (e: Exception) {
            Log.e(ConfiguringActivity.TAG, "下载失败: $url", e)
        }
        // Reached after an exception or a failed rename, so no partial file is left.
        part.delete()
        return -1
    }
}
