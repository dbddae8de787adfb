package ar.teldeto.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Sesión persistida. Usa Jetpack Security (MasterKey AES-256-GCM +
 * EncryptedSharedPreferences) para cifrar el token y el teléfono.
 *
 * Si el almacenamiento cifrado no arranca en el dispositivo, cae a prefs
 * tradicional `tl_session_fallback` en vez de crashear.
 */
class Session(ctx: Context) {
    /**
     * One store per instance: a token saved in the encrypted file is not read after a later
     * fallback, so the session looks empty.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            ctx,
            "tl_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Any exception from building the key or file lands here, and token and phone are then
        // stored unencrypted.
        ctx.getSharedPreferences("tl_session_fallback", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply()

    var phone: String?
        get() = prefs.getString("phone", null)
        set(v) = prefs.edit().apply { if (v == null) remove("phone") else putString("phone", v) }.apply()

    /**
     * Wipes only the store chosen at construction.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
