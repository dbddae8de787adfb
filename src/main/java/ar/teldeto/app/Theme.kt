package ar.teldeto.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Paleta de TeldeTo.
 */
val Purple = Color(0xFF7B6CF6) // primario
val Blue = Color(0xFF5B8DEF)
val Teal = Color(0xFF4ECDC4) // secundario
val Accent = Color(0xFFFF6B4A) // acento (también color de error)
val Ink = Color(0xFF1A1A2E) // texto principal
val InkMid = Color(0xFF4A4A6A) // texto secundario
val InkDim = Color(0xFF8888A8) // texto terciario
val Bg = Color(0xFFF6F5FF) // fondo app
val Card = Color(0xFFFFFFFF) // fondo de superficies
/**
 * Alpha 0x14 is 20 of 255, about 8% black, so borders stay faint on both Bg and Card.
 */
val Line = Color(0x14000000) // borde suave

/**
 * Roles not passed here, such as onSecondary or onError, keep the lightColorScheme defaults.
 */
private val scheme = lightColorScheme(
    primary = Purple,
    onPrimary = Color.White,
    secondary = Teal,
    background = Bg,
    onBackground = Ink,
    surface = Card,
    onSurface = Ink,
    error = Accent,
)

@Composable
fun TeldeToTheme(content: @Composable () -> Unit) {
    // Sin tema oscuro: se consulta isSystemInDarkTheme() pero se usa
    // siempre el esquema claro.
    isSystemInDarkTheme()
    MaterialTheme(colorScheme = scheme, content = content)
}
