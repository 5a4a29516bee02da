/*
 * Maps a theme key to a dark Material 3 color scheme and wraps the given content in MaterialTheme
 * with it. The keys "ocean", "forest", "sunset", "violet" and "rose" each pick their own palette.
 * Any other string, including "graphite" and the empty string, lands in the else branch. Each
 * scheme sets only primary, secondary, tertiary, background, surface and surfaceVariant, so every
 * other color role keeps the darkColorScheme default.
 */
package com.branera.budget.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun BudgetTheme(themeKey: String, content: @Composable () -> Unit) {
    // Matching is exact and case-sensitive, so "Ocean" or " ocean" falls through to the else
    // palette rather than the ocean one.
    val colors = when (themeKey) {
        "ocean" -> darkColorScheme(
            primary = Color(0xFF5AB4FF),
            secondary = Color(0xFF73D4FF),
            tertiary = Color(0xFF87E7D3),
            background = Color(0xFF07131D),
            surface = Color(0xFF0D1C28),
            surfaceVariant = Color(0xFF173044)
        )
        "forest" -> darkColorScheme(
            primary = Color(0xFF72D58A),
            secondary = Color(0xFF9AD08D),
            tertiary = Color(0xFFD0D67A),
            background = Color(0xFF08140D),
            surface = Color(0xFF102019),
            surfaceVariant = Color(0xFF1D3527)
        )
        "sunset" -> darkColorScheme(
            primary = Color(0xFFFFA45E),
            secondary = Color(0xFFFFCB66),
            tertiary = Color(0xFFFF7E79),
            background = Color(0xFF1A0E09),
            surface = Color(0xFF281711),
            surfaceVariant = Color(0xFF43281B)
        )
        "violet" -> darkColorScheme(
            primary = Color(0xFFB89CFF),
            secondary = Color(0xFFD4A7FF),
            tertiary = Color(0xFFFFA8E4),
            background = Color(0xFF120B1B),
            surface = Color(0xFF1C1328),
            surfaceVariant = Color(0xFF322146)
        )
        "rose" -> darkColorScheme(
            primary = Color(0xFFFF8FB8),
            secondary = Color(0xFFFFA8D0),
            tertiary = Color(0xFFC9A4FF),
            background = Color(0xFF190B12),
            surface = Color(0xFF28121C),
            surfaceVariant = Color(0xFF462235)
        )
        else -> darkColorScheme(
            primary = Color(0xFFBFC7D5),
            secondary = Color(0xFF9EA9BA),
            tertiary = Color(0xFF8DB5C7),
            background = Color(0xFF0E1013),
            surface = Color(0xFF171A1F),
            surfaceVariant = Color(0xFF262B33)
        )
    }
    // The colors are picked again on every composition, so passing a different themeKey from the
    // caller is enough to switch the whole subtree's scheme.
    MaterialTheme(colorScheme = colors, content = content)
}
