/*
 * Holds shared helpers: the current calendar year, and a property delegate that stores one string
 * per name in the app's private "eoa" preferences file.
 */
package cn.brilelix.eoa

import android.content.Context
import java.util.Calendar
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object DelegatesExt {
    /**
     * Computed on every read from a fresh Calendar, so it follows the clock across a new year.
     */
    val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * 保存在 SharedPreferences 里的属性。activity 在 attach 之前就创建它，所以用到时才读取。
     */
    fun preference(context: Context, name: String, default: String) =
            object : ReadWriteProperty<Any?, String> {
                val prefs by lazy { context.getSharedPreferences("eoa", Context.MODE_PRIVATE) }

                override fun getValue(thisRef: Any?, property: KProperty<*>): String =
                        prefs.getString(name, default) ?: default

                override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
                        prefs.edit().putString(name, value).apply()
            }
}
