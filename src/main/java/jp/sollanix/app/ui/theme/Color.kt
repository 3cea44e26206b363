/*
 * Names the app's palette as fully opaque ARGB colors (alpha byte 0xFF), which Theme.kt assigns to
 * Material color roles.
 */
package jp.sollanix.app.ui.theme

import androidx.compose.ui.graphics.Color

val RicePaper = Color(0xFFFFFAF3)
val SteamedPaper = Color(0xFFF7EFE3)
val Peach = Color(0xFFF2A7A0)
val PeachPale = Color(0xFFFFE2DC)
val PeachDark = Color(0xFFA95751)
val TeaInk = Color(0xFF413936)
val TeaMuted = Color(0xFF766B65)
val Bamboo = Color(0xFF9BAA96)
val BambooDark = Color(0xFF5F705B)
val SteamerGold = Color(0xFFE4B45F)
val NightPaper = Color(0xFF201B19)
val NightSurface = Color(0xFF2B2421)
val NightInk = Color(0xFFF1E7DD)
