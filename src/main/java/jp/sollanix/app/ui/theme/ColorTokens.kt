/*
 * Groups supporting colors, visible only inside the module, that Theme.kt uses for the container,
 * outline and on-color roles the public palette leaves open.
 */
package jp.sollanix.app.ui.theme

import androidx.compose.ui.graphics.Color

internal object ColorTokens {
    val BambooPale = Color(0xFFDDE8D9)
    val GoldDark = Color(0xFF8B641D)
    val GoldPale = Color(0xFFFFE4AA)
    val Line = Color(0xFF8D7E76)
    val PeachNight = Color(0xFF6A3835)
    val PeachNightInk = Color(0xFF3A1110)
    val BambooNightInk = Color(0xFF172117)
    val NightMuted = Color(0xFFD1C2B8)
    val NightLine = Color(0xFF9B8B82)
}
