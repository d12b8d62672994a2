package com.example

import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.neonCyan

/**
 * Each lambda here is one shared instance reused by every caller.
 */
object ComposableSingletonsAprsScreens {
    val lambda_1958278826: @androidx.compose.runtime.Composable () -> Unit = { }

    /**
     * Monospace "OK" label in neonCyan for a RowScope content slot.
     */
    val lambda_7018087: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("OK", color = neonCyan, fontFamily = FontFamily.Monospace) }

    val lambda_1645077138: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("RESET", fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) }

}
