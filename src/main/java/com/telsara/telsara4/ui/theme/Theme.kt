/*
 * Wraps the given composable content in MaterialTheme with its default colours, type and shapes.
 */
package com.telsara.telsara4.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TELSARA4Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
