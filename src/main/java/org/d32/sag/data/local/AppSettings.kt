/*
 * Exposes chat UI settings from one private preferences file as typed properties. Each getter
 * falls back to a default when the key is missing, and each setter writes with apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package org.d32.sag.data.local

import android.content.Context
import android.content.SharedPreferences

class AppSettings(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("sag_app_settings", Context.MODE_PRIVATE)

    /**
     * Defaults to true when the key has never been written.
     */
    var darkChatTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK_CHAT_THEME, true)
        set(value) { prefs.edit().putBoolean(KEY_DARK_CHAT_THEME, value).apply() }

    /**
     * Stored and read back exactly as given, with no bounds, unlike the emoticon size.
     */
    var chatUiScale: Float
        get() = prefs.getFloat(KEY_CHAT_UI_SCALE, 1f)
        set(value) { prefs.edit().putFloat(KEY_CHAT_UI_SCALE, value).apply() }

    // Sticker/emoticon size in dp (80..320, default 260); on reading, the value is clamped to
    // these bounds.
    var emoticonSizeDp: Int
        get() = prefs.getInt(KEY_EMOTICON_SIZE_DP, DEFAULT_EMOTICON_SIZE_DP)
            .coerceIn(MIN_EMOTICON_SIZE_DP, MAX_EMOTICON_SIZE_DP)
        set(value) { prefs.edit().putInt(KEY_EMOTICON_SIZE_DP, value).apply() }

    // A dismissed event banner is stored separately for each key.
    fun isEventBannerDismissed(key: String): Boolean =
        prefs.getBoolean("event_banner_dismissed_$key", false)

    /**
     * Writes the same prefixed key that isEventBannerDismissed reads, and only ever sets it to
     * true.
     */
    fun dismissEventBanner(key: String) {
        prefs.edit().putBoolean("event_banner_dismissed_$key", true).apply()
    }

    /**
     * The elvis repeats the "purple" fallback because getString is typed as nullable.
     */
    var chatThemeId: String
        get() = prefs.getString(KEY_CHAT_THEME_ID, "purple") ?: "purple"
        set(value) { prefs.edit().putString(KEY_CHAT_THEME_ID, value).apply() }

    companion object {
        private const val KEY_DARK_CHAT_THEME = "dark_chat_theme"
        private const val KEY_CHAT_THEME_ID = "chat_theme_id"
        private const val KEY_CHAT_UI_SCALE = "chat_ui_scale"
        private const val KEY_EMOTICON_SIZE_DP = "emoticon_size_dp"

        /**
         * These are public while the keys stay private; for example, a stored 400 reads back as
         * 320 and a stored 50 reads back as 80.
         */
        const val DEFAULT_EMOTICON_SIZE_DP = 260
        const val MIN_EMOTICON_SIZE_DP = 80
        const val MAX_EMOTICON_SIZE_DP = 320
    }
}
