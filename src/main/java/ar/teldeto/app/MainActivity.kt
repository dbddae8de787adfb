/*
 * Hosts the app's Compose UI. MainActivity starts the AppViewModel and shows Root, which picks one
 * screen from vm.stage and cross-fades between screens. Screens only read view-model state and
 * call its methods (sendCode, verify, refresh, submitRequest, send, openChat, goHome, signOut), so
 * moving between screens happens when the view model changes stage. Home chooses between a site
 * list, a pending-build countdown and a pitch based on the loaded Me. The countdown runs from the
 * server's clock plus locally counted seconds. The chat keeps its list scrolled to the newest
 * message.
 */
package ar.teldeto.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to the activity, so it outlives recreation on rotation
     * while the activity itself is rebuilt.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This runs on every onCreate, including recreation. start is called on a view model that
        // may already hold state.
        vm.start()
        setContent {
            TeldeToTheme {
                Surface(
                    modifier = Modifier.fillMaxSize().imePadding().systemBarsPadding(),
                    color = Bg,
                ) { Root(vm) }
            }
        }
    }
}

/**
 * teldeto screens. Sign-in is by phone: a 6-digit code is sent to the user's
 * WhatsApp and typed here. New businesses reach a request form; businesses with
 * ready sites ask for changes through a chat.
 */

// ----- screens -----

@Composable
fun Root(vm: AppViewModel) {
    // Keyed on Unit, this runs once when Root enters composition. Stage is checked again after the
    // 900 ms wait, so nothing is refreshed if something moved the app off SPLASH in the meantime.
    LaunchedEffect(Unit) {
        if (vm.stage == Stage.SPLASH) {
            delay(900)
            if (vm.stage == Stage.SPLASH) vm.refresh(goHome = true)
        }
    }
    // Back is taken over only in CHAT and REQUEST, where it returns home. On other stages the
    // system default applies.
    BackHandler(enabled = vm.stage == Stage.CHAT || vm.stage == Stage.REQUEST) { vm.goHome() }
    AnimatedContent(
        targetState = vm.stage,
        transitionSpec = { fadeIn(tween(400, 320)) togetherWith fadeOut(tween(320)) },
        label = "stage",
    ) { stage ->
        when (stage) {
            Stage.SPLASH -> Splash()
            Stage.LOGIN -> Login(vm)
            Stage.CODE -> CodeScreen(vm)
            Stage.HOME -> Home(vm)
            Stage.REQUEST -> RequestForm(vm)
            Stage.CHAT -> Chat(vm)
        }
    }
}

@Composable
private fun Screen(content: @Composable ColumnScope.() -> Unit) {
    // Every form screen scrolls vertically, so fields stay reachable when the keyboard's padding
    // shrinks the space.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 28.dp),
        content = content,
    )
}

@Composable
private fun Wordmark(size: Int = 34) {
    Text(
        "teldeto", color = Purple, fontSize = size.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp,
    )
}

@Composable
private fun Splash() {
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Bg, tealTint()))),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Wordmark(42)
            Spacer(Modifier.height(10.dp))
            Text("tu negocio, online", color = InkDim, fontSize = 15.sp)
        }
    }
}

@Composable
private fun tealTint(): Color = Color(0xFFEDFBF9)

@Composable
private fun Err(vm: AppViewModel) {
    // Nothing is drawn, not even the spacer, while error is null.
    vm.error?.let {
        Spacer(Modifier.height(12.dp))
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0x1AFF6B4A)) {
            Text(it, Modifier.padding(14.dp), color = Accent, fontSize = 14.sp)
        }
    }
}

@Composable
private fun Field(
    value: String, onValueChange: (String) -> Unit, label: String,
    kb: KeyboardType = KeyboardType.Text, lines: Int = 1,
) {
    // singleLine is on only when lines is 1. minLines sets the starting height of a multi-line
    // field, for example three lines for the notes.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        label = { Text(label) }, singleLine = lines == 1, minLines = lines,
        keyboardOptions = KeyboardOptions(keyboardType = kb), shape = RoundedCornerShape(14.dp),
    )
}

@Composable
private fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A 999 dp corner radius is larger than any button height, so the shape is always a full pill.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(top = 18.dp),
        enabled = enabled,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Purple),
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
}

@Composable
private fun Login(vm: AppViewModel) = Screen {
    Spacer(Modifier.height(40.dp)); Wordmark()
    Spacer(Modifier.height(14.dp))
    Text("Entrá con tu WhatsApp", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text(
        "Te mandamos un código por WhatsApp. Sin contraseñas.",
        color = InkMid, fontSize = 15.sp, lineHeight = 21.sp,
    )
    // Each edit clears the error, so a stale message disappears as soon as the user starts fixing
    // the number.
    Field(
        vm.phone, { vm.phone = it; vm.clearError() },
        "Tu WhatsApp (ej. 5491112345678)", KeyboardType.Phone,
    )
    Err(vm)
    // The button is disabled while busy, so a second tap cannot start another sendCode in
    // parallel.
    Primary(if (vm.busy) "Enviando…" else "Enviarme el código", !vm.busy) { vm.sendCode() }
}

@Composable
private fun CodeScreen(vm: AppViewModel) = Screen {
    Spacer(Modifier.height(40.dp)); Wordmark()
    Spacer(Modifier.height(14.dp))
    Text("Poné el código", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text(
        "Te lo mandamos por WhatsApp al ${vm.phone}.",
        color = InkMid, fontSize = 15.sp, lineHeight = 21.sp,
    )
    // Non-digits are dropped and the result is cut to six, so pasting "12-34 567" stores "123456".
    Field(
        vm.code, { it.filter(Char::isDigit).take(6).also { c -> vm.code = c; vm.clearError() } },
        "Código de 6 números", KeyboardType.NumberPassword,
    )
    Err(vm)
    Primary(if (vm.busy) "Entrando…" else "Entrar", !vm.busy) { vm.verify() }
    // Resending reuses sendCode with the phone already held in vm.phone.
    TextButton(
        onClick = { vm.sendCode() },
        modifier = Modifier.padding(top = 6.dp),
    ) { Text("Reenviar código", color = InkDim, fontSize = 13.sp) }
}

@Composable
private fun Home(vm: AppViewModel) {
    // Me is read once per composition. It is null until a refresh has loaded it.
    val me = vm.me
    Screen {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Wordmark(26); Spacer(Modifier.weight(1f))
            TextButton(onClick = { vm.signOut() }) {
                Text("Salir", color = InkDim, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))

        // Order matters here. Ready sites win over a pending request, so a user with both sees the
        // list and reaches the countdown only when there are no sites.
        when {
            me == null -> Text("Cargando…", color = InkDim)
            // One or more ready sites → a list to pick one from.
            me.sites.isNotEmpty() -> {
                Text(
                    "Tus sitios", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Tocá uno para pedir un cambio, como si mandaras un WhatsApp.",
                    color = InkMid, fontSize = 14.sp, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Each card opens the chat for its own site.
                me.sites.forEach { s -> SiteCard(s) { vm.openChat(s) } }
                Spacer(Modifier.height(22.dp))
                OutlinedButton(
                    onClick = { vm.goRequest() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = RoundedCornerShape(999.dp),
                ) { Text("＋ Sumar otro negocio", color = InkMid) }
            }
            // Build in flight, no ready site yet → the countdown.
            me.request?.status == "pending" -> Pending(vm, me)
            // No site and nothing pending → the pitch that leads to the request form.
            else -> {
                Text(
                    "Tu negocio, online", color = Ink, fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 34.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Contanos de tu negocio y te armamos el sitio. Listo en 24 horas, y después lo cambiás por chat.",
                    color = InkMid, fontSize = 15.sp, lineHeight = 22.sp,
                )
                Primary("Pedir mi sitio") { vm.goRequest() }
            }
        }
        // The error block sits after the when, so it shows under whichever branch is on screen.
        Err(vm)
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun SiteCard(site: Site, onClick: () -> Unit) {
    // The context is needed to start the browser activity from the card's Abrir chip.
    val ctx = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .border(1.dp, Line, RoundedCornerShape(20.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp), color = Card,
    ) {
        Column(Modifier.padding(18.dp)) {
            // Long names wrap to two lines, then end in an ellipsis.
            Text(
                site.name, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(site.url.removePrefix("https://"), color = InkDim, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                Surface(shape = RoundedCornerShape(999.dp), color = Color(0x1A7B6CF6)) {
                    Text("Cambiar por chat", Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Purple, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(8.dp))
                Surface(
                    shape = RoundedCornerShape(999.dp), color = Color(0x0F000000),
                    modifier = Modifier.clickable {
                        // runCatching swallows the failure when no app can open the URL, for
                        // example with the empty url that Api uses as a fallback. The inner
                        // clickable takes the tap, so it opens the site instead of the chat.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site.url))) }
                    },
                ) {
                    Text("Abrir ↗", Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Teal, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun Pending(vm: AppViewModel, me: Me) {
    // The deadline is parsed once per deadlineAt value instead of on every one-second
    // recomposition.
    val deadline = remember(me.request?.deadlineAt) { parseIso(me.request?.deadlineAt) }
    val serverNow = remember(me.serverTime) { parseIso(me.serverTime) }
    // remember is keyed on serverTime, so elapsed resets to 0 whenever a refresh brings a new
    // server time.
    var elapsed by remember(me.serverTime) { mutableStateOf(0L) }
    // Tick once a second; starts over when a refresh brings a new server time.
    LaunchedEffect(me.serverTime) { while (true) { delay(1000); elapsed += 1000 } }
    // The countdown runs on the server's clock plus locally counted ticks. With serverTime
    // 10:00:00 and deadline 10:30:00, five ticks give left 1,795,000 ms, shown as 00:29:55.
    val localNow = serverNow + elapsed
    // The value is clamped at zero, so a passed deadline shows 00:00:00. A missing or unparseable
    // deadline counts as 0, which also gives zero.
    val left = (deadline - localNow).coerceAtLeast(0L)

    Text(
        "Estamos armando tu sitio", color = Ink, fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold, lineHeight = 32.sp,
    )
    Spacer(Modifier.height(8.dp))
    Text(me.request?.business.orEmpty(), color = InkMid, fontSize = 15.sp)

    Spacer(Modifier.height(20.dp))
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, Line, RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp), color = Card,
    ) {
        Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Solicitud en proceso", color = Purple, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            Text(hhmmss(left), color = Ink, fontSize = 40.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Once the countdown reaches zero, the label switches to the "ya casi" message while
            // the request stays pending.
            Text(
                if (left > 0) "para que esté listo" else "ya casi — te avisamos por WhatsApp",
                color = InkMid, fontSize = 14.sp,
            )
        }
    }
    Spacer(Modifier.height(18.dp))
    Text(
        "Te avisamos por WhatsApp apenas esté. No hace falta que hagas nada.",
        color = InkMid, fontSize = 14.sp, lineHeight = 20.sp,
    )
    // Refresh reloads Me. The new serverTime then restarts the tick counter.
    OutlinedButton(
        onClick = { vm.refresh() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(top = 18.dp),
        shape = RoundedCornerShape(999.dp),
    ) { Text("Actualizar") }
}

// Unparseable or missing timestamps count as 0.
private fun parseIso(s: String?): Long = try {
    // A new formatter is created on every call, so no SimpleDateFormat instance is shared between
    // callers.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    // Text after the first '.' and a trailing Z are removed before parsing as UTC, so a value
    // ending in "12:00:00.123Z" is read as 12:00:00. A null input becomes an empty string, which
    // fails to parse and returns 0 through the catch.
    format.parse((s ?: "").substringBefore('.').removeSuffix("Z"))?.time ?: 0L
} catch (e: Exception) {
    0L
}

private fun hhmmss(ms: Long): String {
    // Milliseconds are truncated to whole seconds.
    val s = ms / 1000
    // 3,725,000 ms gives s = 3725, which formats as 01:02:05. Hours are not capped, so 90,000 s
    // shows as 25:00:00.
    return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}

@Composable
private fun RequestForm(vm: AppViewModel) {
    // The selected photos live in the view model, so they outlive this screen's composition.
    val photos = vm.photos
    val ctx = LocalContext.current
    // Each pick replaces the earlier selection. The picker returns an empty list on cancel, so
    // cancelling clears the photos already chosen.
    val getPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 12),
    ) { uris -> photos.clear(); photos.addAll(uris) }

    Screen {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.goHome() }) { Text("← Volver", color = InkDim) }
        }
        Text("Contanos de tu negocio", color = Ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
        Spacer(Modifier.height(6.dp))
        Text("Con esto armamos tu sitio. Cuanto más nos des, mejor queda.",
            color = InkMid, fontSize = 15.sp, lineHeight = 21.sp)

        // Business is the field marked required. It is the only one whose edits also clear the
        // error.
        Field(vm.business, { vm.business = it; vm.clearError() }, "Nombre del negocio *")
        Field(vm.instagram, { vm.instagram = it }, "Instagram (@usuario)")
        Field(vm.whatsapp, { vm.whatsapp = it }, "WhatsApp del negocio", KeyboardType.Phone)
        Field(vm.maps, { vm.maps = it }, "Link de Google Maps", KeyboardType.Uri)
        Field(vm.notes, { vm.notes = it }, "Algo más que querés contarnos", lines = 3)

        Spacer(Modifier.height(18.dp))
        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, Line, RoundedCornerShape(18.dp))
                .clickable { getPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            shape = RoundedCornerShape(18.dp), color = Card,
        ) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The label switches to a count as soon as at least one photo is chosen.
                Text(if (photos.isEmpty()) "＋ Fotos de tu negocio" else "✓ ${photos.size} fotos elegidas",
                    color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                Text("Productos, local, el antes/después. Hasta 12.",
                    color = InkMid, fontSize = 13.sp)
            }
        }

        Err(vm)
        // The context is handed to submitRequest along with the form state the view model already
        // holds.
        Primary(if (vm.busy) "Enviando…" else "Enviar solicitud", !vm.busy) { vm.submitRequest(ctx) }
        Spacer(Modifier.height(30.dp))
    }
}

// ----- chat -----

@Composable
private fun Chat(vm: AppViewModel) {
    // Without a selected site the chat draws nothing.
    val site = vm.site ?: return
    val listState = rememberLazyListState()
    // First landing jumps straight to the newest message; later new messages animate.
    var jumped by rememberSaveable { mutableStateOf(false) }
    // The effect is keyed on the message count. It runs again only when messages are added or
    // removed, not when one changes in place.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isEmpty()) return@LaunchedEffect
        if (!jumped) { listState.scrollToItem(vm.messages.lastIndex); jumped = true }
        else listState.animateScrollToItem(vm.messages.lastIndex)
    }

    Column(Modifier.fillMaxSize()) {
        // header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { vm.goHome() }) { Text("←", color = InkDim, fontSize = 20.sp) }
            Column(Modifier.weight(1f)) {
                Text(site.name, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While a send is in flight, the subtitle shows "escribiendo…" in teal instead of
                // the site's URL.
                Text(if (vm.sending) "escribiendo…" else site.url.removePrefix("https://"),
                    color = if (vm.sending) Teal else InkDim, fontSize = 12.sp,
                    maxLines = 1)
            }
        }
        HorizontalDivider(color = Line)

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Stable keys let the list keep its scroll position and item state as messages are
            // added. Equal messages share a stableId, so the position keeps each key unique.
            itemsIndexed(vm.messages, key = { i, m -> "$i|${m.stableId}" }) { _, m -> Bubble(m) }
        }

        // composer
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(
                value = vm.draft, onValueChange = { vm.draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Pedí un cambio…", color = InkDim) },
                maxLines = 4, shape = RoundedCornerShape(24.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Sending needs a non-blank draft and no send already in flight, so whitespace-only
            // text cannot be sent.
            Button(
                onClick = { vm.send() }, enabled = vm.draft.isNotBlank() && !vm.sending,
                modifier = Modifier.heightIn(min = 52.dp), shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Purple),
            ) { Text(if (vm.sending) "…" else "Enviar") }
        }
    }
}

@Composable
fun Bubble(msg: Msg) {
    // The small 4 dp corner sits at the bottom on the sender's side: bottom-end for mine,
    // bottom-start for others.
    val shape = if (msg.mine) RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
    else RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (msg.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(shape = shape, color = if (msg.mine) Color(0xFFE8E4FF) else Card,
            modifier = Modifier.widthIn(max = 300.dp)) {
            Text(msg.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = Ink, fontSize = 15.sp, lineHeight = 21.sp)
        }
    }
}
