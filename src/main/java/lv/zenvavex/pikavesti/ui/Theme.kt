package lv.zenvavex.pikavesti.ui

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Latvian flag colours: carmine red and white on a cream background. */
val lvRed = Color(0xFF9E3039)
val lvWhite = Color(0xFFFFFFFF)
val lvCream = Color(0xFFFAF6EE)
val lvDark = Color(0xFF2B2B2B)

/** Secondary text: hints, timestamps, cancel buttons. */
val dim = Color(0xFF6E6A64)

val latvianColors = lightColorScheme(
    primary = lvRed,
    onPrimary = lvWhite,
    secondary = lvRed,
    onSecondary = lvWhite,
    background = lvCream,
    onBackground = lvDark,
    surface = lvWhite,
    onSurface = lvDark,
    surfaceVariant = lvCream,
    onSurfaceVariant = dim,
)
