/*
 * Keeps the auth token and user id either in encrypted preferences or only in fields, chosen by
 * the remember flag last passed to saveSession. The token and userId properties route both reads
 * and writes by that flag. Until saveSession is called the flag is true, so they use preferences.
 * clear empties both places.
 */
package org.d32.sag.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "sag_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // A session that is not remembered is kept only in memory, not in
    // EncryptedSharedPreferences.
    private var memoryToken: String? = null
    /**
     * -1 stands for no user, matching the default that userId reads from preferences.
     */
    private var memoryUserId: Int = -1
    /**
     * This flag is not persisted, so every new instance starts out reading from preferences.
     */
    private var rememberSession: Boolean = true

    var token: String?
        get() = if (rememberSession) prefs.getString(KEY_TOKEN, null) else memoryToken
        set(value) {
            if (rememberSession) {
                prefs.edit().putString(KEY_TOKEN, value).apply()
            } else {
                memoryToken = value
            }
        }

    var userId: Int
        get() = if (rememberSession) prefs.getInt(KEY_USER_ID, -1) else memoryUserId
        set(value) {
            if (rememberSession) {
                prefs.edit().putInt(KEY_USER_ID, value).apply()
            } else {
                memoryUserId = value
            }
        }

    fun saveSession(token: String, userId: Int, remember: Boolean) {
        // Only the store chosen here is written; the other keeps whatever it already held.
        rememberSession = remember
        if (remember) {
            prefs.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .apply()
        } else {
            memoryToken = token
            memoryUserId = userId
        }
    }

    fun clear() {
        // Wipes the whole encrypted file, not just these two keys, while rememberSession keeps its
        // current value.
        prefs.edit().clear().apply()
        memoryToken = null
        memoryUserId = -1
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
    }
}
