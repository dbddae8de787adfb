/*
 * Wraps the backend's JSON-over-HTTP endpoints in blocking calls and turns the replies into Me,
 * Site, PendingRequest and Msg values. Every public method goes through call. It sends a POST when
 * a body is given and a GET otherwise, adds a bearer token when one is passed, and throws ApiError
 * on any non-2xx status. authVerify returns the token that me, submitRequest, messages and send
 * all need, so sign-in has to come before them. The blocking execute means a call holds its thread
 * until the response arrives or a timeout fires.
 */
package ar.teldeto.app

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Fina capa HTTP sobre el backend. Todo en el hilo de llamada: hay que invocarla desde IO. */
object Api {
    /**
     * The api.base system property can replace the default base URL. Each path is appended as is,
     * so every path must start with a slash.
     */
    private val BASE = System.getProperty("api.base", "https://backend.example")
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * The read timeout is 300 seconds while connecting may take only 20, so a response can keep a
     * call waiting up to five minutes once the connection is open.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    private fun call(path: String, body: JSONObject?, token: String?): JSONObject {
        val req = Request.Builder().url(BASE + path)
        if (body != null) req.post(body.toString().toRequestBody(JSON)) else req.get()
        if (token != null) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).execute().use { resp ->
            val json = try { JSONObject(resp.body?.string() ?: "") } catch (e: Exception) { JSONObject() }
            // The slug is the body's error field when present. Otherwise it is built from the
            // status, so a 502 with no usable body gives ApiError(502, "http_502").
            if (!resp.isSuccessful) throw ApiError(resp.code, json.optString("error", "http_${resp.code}"))
            return json
        }
    }

    fun authStart(phone: String) = call("/app/auth/start", JSONObject().put("phone", phone), null)
    /**
     * getString throws a JSONException when a 2xx reply has no token field, so a caller sees
     * either a token or an exception.
     */
    fun authVerify(phone: String, code: String): String =
        call("/app/auth/verify", JSONObject().put("phone", phone).put("code", code), null).getString("token")

    fun me(token: String): Me {
        val j = call("/app/me", null, token)
        // A missing sites array is read as empty, which leaves sites as an empty list.
        val arr = j.optJSONArray("sites") ?: JSONArray()
        val sites = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            // The name falls back to the id and the url to an empty string, so only a missing id
            // makes this entry throw.
            Site(s.getString("id"), s.optString("name", s.getString("id")), s.optString("url", ""))
        }
        // request is null when the reply has no request object. Me.request then stays null.
        val r = j.optJSONObject("request")
        return Me(
            j.optString("phone", ""),
            sites,
            r?.let { PendingRequest(it.optString("status", "pending"), it.optString("business", ""), it.optString("createdAt", ""), it.optString("deadlineAt", "")) },
            j.optString("serverTime", ""),
        )
    }

    fun submitRequest(token: String, business: String, instagram: String, whatsapp: String, maps: String, notes: String, photos: List<String>) {
        val arr = JSONArray().apply { photos.forEach { put(it) } }
        // The body is built here, so call sends this as a POST. The result is discarded: success
        // is shown only by the absence of an exception.
        call("/app/requests", JSONObject()
            .put("business", business).put("instagram", instagram)
            .put("whatsapp", whatsapp).put("maps", maps)
            .put("notes", notes).put("photos", arr), token)
    }

    fun messages(token: String, siteId: String): List<Msg> {
        // This GETs the same path that send POSTs to. A missing messages array gives an empty
        // list.
        val arr = call("/app/sites/$siteId/messages", null, token).optJSONArray("messages") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // A message counts as mine only when its role is exactly "manager". Any other role, or
            // a missing one, is shown on the other side.
            Msg(m.optString("role") == "manager", m.optString("text"), m.optString("ts"))
        }
    }

    /** Devuelve el campo reply de la respuesta (vacío si falta). */
    fun send(token: String, siteId: String, text: String): String =
        call("/app/sites/$siteId/messages", JSONObject().put("text", text), token).optString("reply", "")
}
