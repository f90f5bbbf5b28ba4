/*
 * Keeps one random UUID per app install in private shared preferences, creating and saving it on
 * first request.
 */
package cn.elrozo.coach.data.session

import android.content.Context
import java.util.UUID

class AppInstallIdStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreate(): String {
        // A missing or blank stored value falls through, so a new ID replaces it.
        preferences.getString(INSTALL_ID_KEY, null)?.takeIf(String::isNotBlank)?.let { return it }
        val installId = UUID.randomUUID().toString()
        // commit() writes synchronously and reports success; a failed write throws instead of
        // returning an unsaved ID.
        val saved = preferences.edit().putString(INSTALL_ID_KEY, installId).commit()
        check(saved) { "应用安装标识保存失败" }
        return installId
    }

    private companion object {
        const val PREFERENCES_NAME = "coach_installation"
        const val INSTALL_ID_KEY = "install_id"
    }
}
