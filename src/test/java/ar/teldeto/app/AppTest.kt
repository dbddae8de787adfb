/*
 * Robolectric UI tests that drive MainActivity by its visible texts while one in-process
 * MockWebServer plays the backend. Each test registers canned answers in Backend under "METHOD
 * path", launches the activity, clicks and types through Compose semantics, then checks what the
 * server recorded and what Session holds. Backend's semaphore can hold every request to one route
 * until the test releases it, which lets a test order late answers against navigation. reset must
 * run before each test so that routes, recorded requests and the held route start empty or at
 * their default.
 */
package ar.teldeto.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The backend as the app sees it: one MockWebServer for the run, since Api reads api.base once. */
object Backend {
    /**
     * Keys are the request method and the exact path it carried, so a query string would be part
     * of the key; any unregistered key is answered with 404 and an empty JSON object.
     */
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Every request is appended in arrival order, held ones included; the dispatcher runs on
     * server threads while the tests read this list on the test thread.
     */
    val got = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * While set, each request matching held blocks in acquire, and each release lets exactly one
     * of them through; null lets everything through.
     */
    @Volatile var hold: Semaphore? = null
    @Volatile var held = "GET /app/me"
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                got += request
                // The request is recorded before it blocks, so a test can see it in got, then
                // release it.
                if ("${request.method} ${request.path}" == held) hold?.acquire()
                // The answer is looked up only after the hold, so a test that changes a route
                // while a request waits sends the new answer; launch relies on this.
                val (status, json) = routes["${request.method} ${request.path}"] ?: (404 to "{}")
                return MockResponse().setResponseCode(status).setBody(json)
            }
        }
        start()
        // The trailing slash is dropped so that paths such as "/app/me" join onto the base; this
        // runs when Backend is first touched.
        System.setProperty("api.base", url("").toString().removeSuffix("/"))
    }

    fun answer(route: String, json: String, status: Int = 200) {
        routes[route] = status to json
    }

    /**
     * Each matching body is parsed as JSON from a clone of its buffer, so the same requests can be
     * read again by later calls; a body that is not JSON throws.
     */
    fun sent(route: String) = got.filter { "${it.method} ${it.path}" == route }.map { JSONObject(it.body.clone().readUtf8()) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val site = """{"id":"s1","name":"Panadería Sol","url":"https://panaderia-sol.example"}"""

    @Before fun reset() {
        // AndroidViewModel's factory keeps the first test's Application for good; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Touching server starts it and sets api.base before any activity reads it.
        Backend.server
        Backend.routes.clear()
        Backend.got.clear()
        Backend.held = "GET /app/me"
    }

    /**
     * Kept so that both close and the next launch can shut the activity that is currently open.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * Starts MainActivity. With a session the start loads the profile, and Root loads it again
     * 900 ms into the splash: the server holds both until both are asked, then lets them land in turn,
     * so that no late load takes the test back Home.
     */
    private fun launch(token: String? = null): ActivityScenario<MainActivity> {
        // The token and phone are written before the activity starts, so it opens signed in.
        if (token != null) Session(app).apply { this.token = token; phone = "5491112345678" }
        scenario?.close()
        // Cleared so that the count of profile loads below sees only this launch's requests.
        Backend.got.clear()
        // Zero permits: every profile load waits here until released, since held is "GET /app/me"
        // by default.
        val hold = Semaphore(0).also { Backend.hold = it }
        val launched = ActivityScenario.launch(MainActivity::class.java)
        if (token != null) {
            lateinit var vm: AppViewModel
            launched.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // 1000 ms carries the clock past the 900 ms splash, so Root sends its second profile
            // load.
            rule.mainClock.advanceTimeBy(1_000)
            settle { Backend.got.count { it.path == "/app/me" } == 2 }
            // The first permit lets one of the two waiting loads land.
            hold.release()
            settle { vm.stage != Stage.SPLASH }
            val first = vm.me
            // The second load is answered a second later on the server's clock, so that it shows when it has landed.
            val (status, json) = Backend.routes.getValue("GET /app/me")
            // getValue throws if no profile answer is registered; the swapped body is read by the
            // still-waiting load.
            Backend.answer("GET /app/me", json.replace("T12:00:00Z", "T12:00:01Z"), status)
            hold.release()
            // When the first load gave no profile, as with a rejected token, there is no instance
            // to compare against and no wait.
            if (first != null) settle { vm.me !== first }
        }
        // Later profile loads pass straight through.
        Backend.hold = null
        return launched.also { scenario = it }
    }

    /**
     * Each poll idles the main looper so posted work runs before the check; after 10 s waitUntil
     * throws.
     */
    private fun settle(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Matches substrings and any number of nodes, so a repeated text still counts as shown.
     */
    private fun see(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Fails if the text shows within two seconds, time enough for a late answer to land. */
    private fun never(text: String) = assertTrue(runCatching { see(text, 2_000) }.isFailure)

    /**
     * Unlike see, this matches whole texts only.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Fails unless exactly one node on screen accepts text input.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * body is spliced in before serverTime, so it must end with a comma; serverTime 12:00:00Z is
     * the clock the countdown tests count from.
     */
    private fun me(body: String) = Backend.answer("GET /app/me", """{"phone":"5491112345678",$body"serverTime":"2026-12-16T12:00:00Z"}""")

    @Test fun startShowsLoginWithoutSession() {
        launch()
        see("Entrá con tu WhatsApp")
    }

    @Test fun askForCode() {
        Backend.answer("POST /app/auth/start", "{}")
        launch()
        see("Entrá con tu WhatsApp")
        type("+54 123")
        click("Enviarme el código")
        see("Escribí tu número con el código de país.")
        // The malformed number is rejected on the device, before any request.
        assertTrue(Backend.got.isEmpty())
        type("+54 9 11 1234-5678")
        click("Enviarme el código")
        see("Poné el código")
        // Spaces, plus sign and dash are stripped: "+54 9 11 1234-5678" arrives as
        // "5491112345678".
        assertEquals("5491112345678", Backend.sent("POST /app/auth/start").single().getString("phone"))
    }

    @Test fun signIn() {
        Backend.answer("POST /app/auth/start", "{}")
        Backend.answer("POST /app/auth/verify", """{"error":"bad_code"}""", 400)
        me(""""sites":[],""")
        launch()
        see("Entrá con tu WhatsApp")
        type("5491112345678")
        click("Enviarme el código")
        see("Poné el código")
        click("Reenviar código")
        // Resending posts the start request a second time.
        settle { Backend.sent("POST /app/auth/start").size == 2 }
        type("123456")
        click("Entrar")
        see("Ese código no es. Fijate el WhatsApp de nuevo.")
        Backend.answer("POST /app/auth/verify", """{"token":"tk1"}""")
        click("Entrar")
        see("Pedir mi sitio")
        assertEquals("123456", Backend.sent("POST /app/auth/verify").last().getString("code"))
        assertEquals("tk1", Session(app).token)
        assertEquals("5491112345678", Session(app).phone)
    }

    @Test fun savedTokenOpensHomeAndRejectedTokenSignsOut() {
        me(""""sites":[$site],""")
        Backend.answer("GET /app/sites/s1/messages", """{"messages":[]}""")
        // A profile that lands before Root's 900 ms splash load leaves no second load to take an open chat home.
        Session(app).token = "tk1"
        val hold = Semaphore(0).also { Backend.hold = it }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle { Backend.got.any { it.path == "/app/me" } }
        hold.release()
        see("Panadería Sol")
        click("Panadería Sol")
        see("Pedí un cambio…")
        // This pushes the clock past the splash so Root's load is sent; the release below lets it
        // land while the chat is open.
        rule.mainClock.advanceTimeBy(1_000)
        hold.release()
        never("Tus sitios")
        launch("tk1")
        see("Tus sitios")
        // The last recorded request is the profile load, which carries the saved token as a bearer
        // header.
        assertEquals("Bearer tk1", Backend.got.last().getHeader("Authorization"))
        // A 401 on the profile is expected to sign out and clear the stored token.
        Backend.answer("GET /app/me", """{"error":"bad_token"}""", 401)
        launch("tk2")
        see("Entrá con tu WhatsApp")
        assertNull(Session(app).token)
    }

    @Test fun homeShowsCountdownThenSitesOnUpdate() {
        me(""""request":{"status":"pending","business":"Panadería Sol","createdAt":"2026-12-16T11:00:00Z","deadlineAt":"2026-12-16T13:02:05Z"},""")
        launch("tk1")
        see("Estamos armando tu sitio")
        // Deadline 13:02:05 minus serverTime 12:00:00 gives 01:02:05; matching only "01:02:0"
        // still passes if the clock has ticked down a few seconds.
        see("01:02:0")
        assertTrue(gone("Pedir mi sitio"))
        me(""""sites":[$site],""")
        click("Actualizar")
        see("panaderia-sol.example")
        assertTrue(gone("Pedir mi sitio") && gone("Estamos armando tu sitio"))
    }

    @Test fun passedDeadlineShowsZeroAndAlmost() {
        // The deadline is half a second before serverTime, so the remaining time is negative and
        // the test expects it shown as zero.
        me(""""request":{"status":"pending","business":"Sol","createdAt":"x","deadlineAt":"2026-12-16T11:59:59.500Z"},""")
        launch("tk1")
        see("00:00:00")
        see("ya casi — te avisamos por WhatsApp")
    }

    @Test fun askForSite() {
        me(""""sites":[],""")
        Backend.answer("POST /app/requests", "{}")
        val scenario = launch("tk1")
        see("Pedir mi sitio")
        click("Pedir mi sitio")
        see("Contanos de tu negocio")
        click("Enviar solicitud")
        see("Contanos cómo se llama tu negocio.")
        assertTrue(Backend.sent("POST /app/requests").isEmpty())

        rule.onNodeWithText("Nombre del negocio *").performTextInput("Panadería Sol")
        rule.onNodeWithText("Instagram (@usuario)").performTextInput("@sol")
        click("＋ Fotos de tu negocio")
        // 3200×1800 is expected back as 1600×900, halved so its longest side is 1600; 400×300 is
        // expected unchanged.
        val photos = listOf(jpeg(3200, 1800), jpeg(400, 300))
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
            val result = Intent().apply {
                clipData = ClipData.newRawUri(null, photos[0]).apply { addItem(ClipData.Item(photos[1])) }
            }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        }
        see("✓ 2 fotos elegidas")
        me(""""request":{"status":"pending","business":"Panadería Sol","createdAt":"2026-12-16T12:00:00Z","deadlineAt":"2026-12-17T12:00:00Z"},""")
        click("Enviar solicitud")
        see("Estamos armando tu sitio")
        val sent = Backend.sent("POST /app/requests").single()
        assertEquals("Panadería Sol", sent.getString("business"))
        assertEquals("@sol", sent.getString("instagram"))
        val sides = (0 until 2).map { i -> decode(sent.getJSONArray("photos").getString(i)) }
        assertEquals(listOf(1600 to 900, 400 to 300), sides)
    }

    @Test fun chatLoadsSendsAndReportsFailure() {
        me(""""sites":[$site],""")
        Backend.answer("GET /app/sites/s1/messages", """{"messages":[{"role":"manager","text":"Hola","ts":"t1"},{"role":"assistant","text":"¿Qué cambiamos?","ts":"t2"}]}""")
        Backend.answer("POST /app/sites/s1/messages", """{"reply":"Listo, fondo azul."}""")
        launch("tk1")
        see("Panadería Sol")
        click("Panadería Sol")
        see("¿Qué cambiamos?")
        type("Poné el fondo azul")
        click("Enviar")
        see("Listo, fondo azul.")
        assertTrue(!gone("Poné el fondo azul"))
        assertEquals("Poné el fondo azul", Backend.sent("POST /app/sites/s1/messages").single().getString("text"))
        Backend.answer("POST /app/sites/s1/messages", """{"error":"boom"}""", 500)
        type("Otro cambio")
        click("Enviar")
        see("No pude aplicar ese cambio. Probá de nuevo.")
        assertTrue(!gone("Otro cambio"))
        // The same text and the same notice again: equal messages must not clash as list keys.
        type("Otro cambio")
        click("Enviar")
        // The third send is awaited on the server before its text is checked on screen.
        settle { Backend.sent("POST /app/sites/s1/messages").size == 3 }
        see("Otro cambio")
    }

    @Test fun lateChatAnswersStayWithTheirSite() {
        me(""""sites":[$site,{"id":"s2","name":"Ferretería Luz","url":"https://luz.example"}],""")
        Backend.answer("GET /app/sites/s1/messages", """{"messages":[{"role":"assistant","text":"Carta de Sol","ts":"t1"}]}""")
        Backend.answer("GET /app/sites/s2/messages", """{"messages":[]}""")
        Backend.answer("POST /app/sites/s1/messages", """{"reply":"Listo, fondo azul."}""")
        val scenario = launch("tk1")
        // A message load and then a reply held by the server while the user moves to the other site.
        for (route in listOf("GET /app/sites/s1/messages", "POST /app/sites/s1/messages")) {
            val hold = Semaphore(0).also { Backend.held = route; Backend.hold = it }
            see("Panadería Sol")
            click("Panadería Sol")
            see("Pedí un cambio…")
            // In the reply round, the history must land before the message is sent.
            if (route.startsWith("POST")) { see("Carta de Sol"); type("Poné el fondo azul"); click("Enviar") }
            // The request has reached the server and is now waiting on the semaphore.
            settle { Backend.got.any { "${it.method} ${it.path}" == route } }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            see("Ferretería Luz")
            click("Ferretería Luz")
            see("Pedí un cambio…")
            // The held answer for s1 lands only after s2's chat is open.
            hold.release()
            never(if (route.startsWith("POST")) "Listo, fondo azul." else "Carta de Sol")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
    }

    @Test fun openSiteStartsViewIntent() {
        me(""""sites":[$site],""")
        launch("tk1")
        see("Abrir ↗")
        click("Abrir ↗")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://panaderia-sol.example", intent.dataString)
    }

    @Test fun backReturnsHomeAndSalirSignsOut() {
        me(""""sites":[$site],""")
        Backend.answer("GET /app/sites/s1/messages", """{"messages":[]}""")
        val scenario = launch("tk1")
        see("Panadería Sol")
        click("Panadería Sol")
        see("Pedí un cambio…")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Tus sitios")
        click("＋ Sumar otro negocio")
        see("Contanos de tu negocio")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Tus sitios")
        click("Salir")
        see("Entrá con tu WhatsApp")
        assertNull(Session(app).token)
    }

    @Test fun meFillsDefaults() {
        Backend.answer("GET /app/me", """{"sites":[{"id":"s9"}]}""")
        // A bare site comes back with its id repeated in the second field and empty strings where
        // phone, url and serverTime are missing.
        assertEquals(Me("", listOf(Site("s9", "s9", "")), null, ""), Api.me("tk1"))
    }

    @Test fun encodePhotoScalesDownOnlyLargePhotos() {
        val vm = AppViewModel(app)
        // 4000×3000 is scaled to 1600×1200, longest side 1600, while 800×600 keeps its size.
        assertEquals(1600 to 1200, decode(vm.encodePhoto(app, jpeg(4000, 3000))!!))
        assertEquals(800 to 600, decode(vm.encodePhoto(app, jpeg(800, 600))!!))
    }

    private fun jpeg(w: Int, h: Int): Uri {
        val file = File.createTempFile("photo", ".jpg")
        // A blank bitmap is written as a JPEG at quality 90, enough for the tests to check sizes.
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun decode(dataUri: String): Pair<Int, Int> {
        assertTrue(dataUri.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(dataUri.substringAfter(","), Base64.DEFAULT)
        // Only the bounds are decoded, so the image size is read without building a bitmap.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        return o.outWidth to o.outHeight
    }
}
