/*
 * Defines the notebook colour palette and lower-case aliases for it. It also builds a Material 3
 * light theme that applies those colours and a fixed type scale to the given composable content.
 */
package cn.dravitro.route.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * ARGB hex values; the leading FF means full opacity.
 */
val Paper = Color(0xFFFFFEF5)
val Ink = Color(0xFF2C2C2C)
val Coral = Color(0xFFFF6B6B)
val Teal = Color(0xFF4ECDC4)
val Yellow = Color(0xFFFFD93D)
val Muted = Color(0xFF5B5B52)
val ErrorInk = Color(0xFF9B2727)

// Lower-case names used by the screens; same colours as above.
@get:JvmName("paperColour")
val paper = Paper
/**
 * Each JvmName gives its getter a distinct JVM name. Without it, ink and Ink would both compile to
 * getInk and clash at the top level.
 */
@get:JvmName("inkColour")
val ink = Ink
@get:JvmName("coralColour")
val coral = Coral
@get:JvmName("tealColour")
val teal = Teal
@get:JvmName("yellowColour")
val yellow = Yellow
@get:JvmName("mutedColour")
val muted = Muted
@get:JvmName("errorInkColour")
val errorInk = ErrorInk
/**
 * These names differ from the capitalised ones by more than case, so they need no rename.
 */
val inkSoft = Muted
val pencilRed = ErrorInk
/**
 * This is the same value that is passed as surfaceVariant to the scheme below.
 */
val surface = Color(0xFFF2F0E5)

@Composable
fun NotebookTheme(content: @Composable () -> Unit) {
    // Most surface and container roles map to Paper, so they match the background. Only
    // surfaceVariant and surfaceContainerHighest get darker tints. Ink serves as primary, outline
    // and surface tint.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Ink,
            onPrimary = Paper,
            secondary = Teal,
            onSecondary = Ink,
            tertiary = Coral,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            surfaceVariant = Color(0xFFF2F0E5),
            onSurfaceVariant = Muted,
            surfaceTint = Ink,
            outline = Ink,
            outlineVariant = Muted,
            surfaceContainerLow = Paper,
            surfaceContainerLowest = Paper,
            surfaceContainer = Paper,
            surfaceContainerHigh = Paper,
            surfaceContainerHighest = Color(0xFFE5E3D8),
            error = ErrorInk,
        ),
        typography = Typography(
            headlineLarge = TextStyle(fontSize = 30.sp, lineHeight = 39.sp, fontWeight = FontWeight.Bold),
            headlineMedium = TextStyle(fontSize = 26.sp, lineHeight = 35.sp, fontWeight = FontWeight.Bold),
            titleLarge = TextStyle(fontSize = 21.sp, lineHeight = 29.sp, fontWeight = FontWeight.Bold),
            titleMedium = TextStyle(fontSize = 17.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold),
            bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 25.sp),
            bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
            labelLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold),
            labelSmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp),
        ),
        content = content,
    )
}
