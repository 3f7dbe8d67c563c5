/*
 * Builds paths under the external storage root and opens a file in an app that handles its type;
 * the root path needs an instance, while openFile is static.
 */
package cn.brilelix.eoa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File

class FileUtils {
    /**
     * SD 卡根目录，以 "/" 结尾，后面直接接保存目录和文件名
     */
    fun getSDPATH(): String = Environment.getExternalStorageDirectory().path + "/"

    companion object {
        /**
         * 用能打开这种类型的应用打开文件
         */
        fun openFile(file: File, context: Context) {
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.fromFile(file), type)
            context.startActivity(intent)
        }
    }
}
