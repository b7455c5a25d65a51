/*
 * Stores a hashed password and a set of photo ids for each conversation in an encrypted
 * preferences file. Passwords are never kept as given: setPassword stores the hash, and
 * verifyPassword hashes the candidate and compares the strings. The id sets are saved as string
 * sets and parsed back to ints on every read. addToSecret and removeFromSecret each read the
 * current set, change it and write a whole new set.
 */
package org.d32.sag.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

// Secret album state for each conversation (peerId): the password hash and the set of secret
// photo IDs. Kept in EncryptedSharedPreferences (built the same way as in TokenStore).
class SecretAlbumStore(context: Context) {

    /**
     * Being lazy, the master key and the encrypted file are only built on the first access to
     * prefs.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "sag_secret_album_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun hasPassword(peerId: Int): Boolean = prefs.contains(passwordKey(peerId))

    fun setPassword(peerId: Int, password: String) {
        prefs.edit().putString(passwordKey(peerId), hash(password)).apply()
    }

    /**
     * A missing password reads as null, which never equals a hash, so verification fails until a
     * password is set.
     */
    fun verifyPassword(peerId: Int, password: String): Boolean =
        prefs.getString(passwordKey(peerId), null) == hash(password)

    /**
     * Strings that don't parse as Int are dropped, and a missing set gives an empty one.
     */
    fun secretIds(peerId: Int): Set<Int> =
        prefs.getStringSet(idsKey(peerId), null)
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()

    fun addToSecret(peerId: Int, photoIds: Collection<Int>) {
        // The set union ignores duplicates; for example, {1,2} plus [2,3] gives {1,2,3}.
        val updated = secretIds(peerId) + photoIds
        // A new set is written instead of changing the one returned by getStringSet.
        prefs.edit().putStringSet(idsKey(peerId), updated.map { it.toString() }.toSet()).apply()
    }

    fun removeFromSecret(peerId: Int, photoIds: Collection<Int>) {
        // Ids that aren't in the set leave it unchanged.
        val updated = secretIds(peerId) - photoIds.toSet()
        prefs.edit().putStringSet(idsKey(peerId), updated.map { it.toString() }.toSet()).apply()
    }

    private fun passwordKey(peerId: Int) = "secret_pw_$peerId"

    private fun idsKey(peerId: Int) = "secret_ids_$peerId"

    // SHA-256 with a fixed "salt"; the result is a hex string.
    private fun hash(password: String): String {
        val salted = "sag-secret-album:$password"
        val digest = MessageDigest.getInstance("SHA-256").digest(salted.toByteArray())
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
