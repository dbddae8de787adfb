/*
 * Runs a Compose app through its screens: phone login with a code sent by WhatsApp, a home view of
 * the user's data, a request form with photos, and a chat for each site. Each action checks its
 * input on the main thread and sets busy or sending. It then runs the Api call on Dispatchers.IO
 * inside viewModelScope and writes the result into Compose state that the UI reads. Session holds
 * the token and phone, and any action that needs the token returns early or goes back to login
 * when there is none. start has to run first, or stage stays at SPLASH.
 */
package ar.teldeto.app

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val session = Session(app)

    /**
     * The UI reads stage to pick the screen, but only this class can change it.
     */
    var stage by mutableStateOf(Stage.SPLASH); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    var phone by mutableStateOf("")
    var code by mutableStateOf("")
    var me by mutableStateOf<Me?>(null); private set

    var business by mutableStateOf("")
    var instagram by mutableStateOf("")
    var whatsapp by mutableStateOf("")
    var maps by mutableStateOf("")
    var notes by mutableStateOf("")
    /**
     * Photo URIs are kept as they are and turned into images only at submit time. The list is
     * cleared only after a submit succeeds.
     */
    val photos = mutableStateListOf<Uri>()

    var site by mutableStateOf<Site?>(null); private set
    val messages = mutableStateListOf<Msg>()
    var draft by mutableStateOf("")
    var sending by mutableStateOf(false); private set
    /**
     * Holds the newest messages load so that openChat can cancel it.
     */
    private var chatLoad: Job? = null

    fun start() {
        viewModelScope.launch {
            // With no token the app goes to login without any network call. Otherwise refresh
            // decides between HOME and LOGIN.
            if (session.token == null) { stage = Stage.LOGIN; return@launch }
            phone = session.phone ?: ""
            refresh(goHome = true)
        }
    }

    fun clearError() { error = null }

    /**
     * A failure that is not an ApiError, or has a slug not listed here, gets the generic message
     * because its slug becomes "".
     */
    private fun msg(e: Throwable): String {
        val slug = (e as? ApiError)?.slug ?: ""
        return when (slug) {
            "bad_phone" -> "Ese número no parece válido. Escribilo con el código de país."
            "wa_send_failed" -> "No pudimos mandarte el WhatsApp. Revisá el número."
            "no_code", "expired" -> "El código venció. Pedí uno nuevo."
            "bad_code" -> "Ese código no es. Fijate el WhatsApp de nuevo."
            "too_many_tries" -> "Demasiados intentos. Pedí un código nuevo."
            "too_soon" -> "Recién te mandamos uno. Esperá un minuto y pedilo de nuevo."
            "already_pending" -> "Ya tenés una solicitud en curso."
            "business_required" -> "Contanos cómo se llama tu negocio."
            "bad_token", "no_token" -> "Se cerró tu sesión. Entrá de nuevo."
            else -> "Algo falló. Probá de nuevo en un momento."
        }
    }

    fun sendCode() {
        // Only digits are kept, so "+54 9 11 1234-5678" becomes "5491112345678", which has 13
        // digits and passes the 8-digit minimum. verify filters phone the same way, so both calls
        // send the same number.
        val p = phone.filter { it.isDigit() }
        if (p.length < 8) { error = "Escribí tu número con el código de país."; return }
        busy = true; error = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { Api.authStart(p) }
                // The old code is wiped so that the code screen opens empty.
                code = ""; stage = Stage.CODE
            } catch (e: Exception) {
                // A bad_token answer here also wipes the stored session.
                if ((e as? ApiError)?.slug == "bad_token") session.clear()
                error = msg(e)
            } finally { busy = false }
        }
    }

    fun verify() {
        val p = phone.filter { it.isDigit() }
        val c = code.filter { it.isDigit() }
        if (c.length != 6) { error = "El código tiene 6 números."; return }
        busy = true; error = null
        viewModelScope.launch {
            try {
                val token = withContext(Dispatchers.IO) { Api.authVerify(p, c) }
                // The token has to be stored before refresh runs, because refresh reads it from
                // session.
                session.token = token
                session.phone = p
                refresh(goHome = true)
            } catch (e: Exception) { error = msg(e) }
            finally { busy = false }
        }
    }

    /**
     * refresh starts its own coroutine and returns at once. When a caller's finally sets busy back
     * to false, me may not be loaded yet.
     */
    fun refresh(goHome: Boolean = false) {
        val t = session.token ?: run { stage = Stage.LOGIN; return }
        viewModelScope.launch {
            try {
                me = withContext(Dispatchers.IO) { Api.me(t) }
                if (goHome) stage = Stage.HOME
            } catch (e: Exception) {
                val slug = (e as? ApiError)?.slug ?: ""
                // A rejected token logs the user out. Any other failure is shown only when goHome
                // is true, and the user still lands on HOME, where me may be null. Background
                // refreshes fail without a message and keep the old me.
                if (slug == "bad_token" || slug == "no_token") {
                    session.clear(); me = null; stage = Stage.LOGIN
                } else if (goHome) { error = msg(e); stage = Stage.HOME }
            }
        }
    }

    fun signOut() {
        session.clear(); me = null; phone = ""; code = ""; stage = Stage.LOGIN
    }

    fun goRequest() { error = null; stage = Stage.REQUEST }
    fun goHome() { error = null; stage = Stage.HOME }

    fun submitRequest(ctx: Context) {
        val t = session.token ?: return
        if (business.isBlank()) { error = "Contanos cómo se llama tu negocio."; return }
        busy = true; error = null
        viewModelScope.launch {
            try {
                val images = withContext(Dispatchers.IO) {
                    // mapNotNull drops each photo that can't be opened or decoded. The request
                    // then goes out with fewer images and does not fail.
                    photos.mapNotNull { uri -> encodePhoto(ctx, uri) }
                }
                withContext(Dispatchers.IO) {
                    Api.submitRequest(
                        t, business.trim(), instagram.trim(), whatsapp.trim(),
                        maps.trim(), notes.trim(), images,
                    )
                }
                photos.clear()
                refresh(goHome = true)
            } catch (e: Exception) { error = msg(e) }
            finally { busy = false }
        }
    }

    /**
     * Returns a JPEG data URI for the image, or null if reading, decoding or encoding fails.
     */
    fun encodePhoto(ctx: Context, uri: Uri): String? {
        return try {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val original = BitmapFactory.decodeStream(input) ?: return null
                val maxSide = 1600f
                // Only images larger than maxSide are scaled down. A 4000×3000 image gives
                // 1600/4000 = 0.4, so 1600×1200. An 800×600 image gives min(1, 2.0) = 1, so it is
                // left as it is.
                val scale = minOf(1f, maxSide / maxOf(original.width, original.height))
                val bmp = if (scale < 1f)
                    Bitmap.createScaledBitmap(
                        original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
                else original
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
                "data:image/jpeg;base64," +
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        } catch (e: Exception) { null }
    }

    fun openChat(s: Site) {
        // The chat screen opens empty at once and fills when the load returns.
        site = s; messages.clear(); stage = Stage.CHAT
        // A load still running for an earlier chat is cancelled, so its messages never land here.
        chatLoad?.cancel()
        // With no token the chat stays open but empty.
        val t = session.token ?: return
        chatLoad = viewModelScope.launch {
            try {
                // A load cancelled by a newer openChat does not set error.
                val list = withContext(Dispatchers.IO) { Api.messages(t, s.id) }
                messages.addAll(list)
            } catch (e: Exception) { if (e !is CancellationException) error = msg(e) }
        }
    }

    fun send() {
        val t = session.token ?: return
        val s = site ?: return
        val text = draft.trim()
        // Only one message can be in flight at a time. A blank draft is ignored and left in place.
        if (text.isEmpty() || sending) return
        draft = ""
        // The message is shown before the server answers. On failure it stays and a local notice
        // follows instead of setting error. Either answer is dropped once another site's chat is open.
        messages.add(Msg(true, text, "ahora"))
        sending = true
        viewModelScope.launch {
            try {
                val reply = withContext(Dispatchers.IO) { Api.send(t, s.id, text) }
                // A blank reply adds nothing to the chat.
                if (reply.isNotBlank() && site == s) messages.add(Msg(false, reply, "ahora"))
            } catch (e: Exception) {
                if (site == s) messages.add(Msg(false, "No pude aplicar ese cambio. Probá de nuevo.", "ahora"))
            } finally { sending = false }
        }
    }
}
