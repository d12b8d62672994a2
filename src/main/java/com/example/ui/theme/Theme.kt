/*
 * Defines the app's one dark colour scheme and a composable that applies it through MaterialTheme
 * to everything inside.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public, unlike the scheme, so other UI code can use the same cyan directly.
 */
val neonCyan = Color(0xFF00E5FF)

private val AprsColorScheme = darkColorScheme(
    primary = neonCyan,
    onPrimary = Color(0xFF00121A),
    secondary = Color(0xFF03DAC5),
    background = Color(0xFF0B1016),
    surface = Color(0xFF131A22),
    surfaceVariant = Color(0xFF1E2A36),
    onSurfaceVariant = Color(0xFFB0BEC5),
    error = Color(0xFFFF5370)
)

/**
 * The app's dark Material 3 theme with neon cyan as its primary colour.
 */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AprsColorScheme, content = content)
}
