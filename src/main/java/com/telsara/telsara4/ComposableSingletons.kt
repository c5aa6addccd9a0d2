/*
 * Holds composable lambdas as top-level values, so each is one shared instance: two render the
 * whole app through TelsaRaApp, and four are the texts of a close confirmation, namely two button
 * labels, a title and a body.
 */
package com.telsara.telsara4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val runAppLambda1: @Composable () -> Unit = @Composable { TelsaRaApp() }

/**
 * The RowScope receiver lets these labels go straight into a button's content slot.
 */
internal val closeButtonLambda: @Composable RowScope.() -> Unit = @Composable { Text("CERRAR", color = Amarillo, fontSize = 13.sp, fontFamily = Mono) }

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = @Composable { Text("CANCELAR", color = Paper, fontSize = 13.sp, fontFamily = Mono) }

internal val closeTitleLambda: @Composable () -> Unit = @Composable { Text("¿CERRAR RADIO VOZZ?", color = Paper, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Titulo) }

internal val closeBodyLambda: @Composable () -> Unit = @Composable { Text("La radio dejará de sonar y la app se cerrará.", color = Paper.copy(alpha = 0.7f), fontSize = 13.sp, fontFamily = Mono) }

val runAppLambda2: @Composable () -> Unit = @Composable { TelsaRaApp() }
