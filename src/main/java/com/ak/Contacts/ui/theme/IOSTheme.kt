package com.ak.contacts.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * iOS 系统配色
 */
object IOSColors {
    val primary = Color(0xFF007AFF)
    val background = Color(0xFFF2F2F7)
    val surface = Color.White
    val onSurface = Color.Black
    val gray1 = Color(0xFF8E8E93)
    val gray2 = Color(0xFF636366)
    val gray3 = Color(0xFF48484A)
    val error = Color(0xFFFF3B30)
    val success = Color(0xFF34C759)
}

/**
 * iOS 风格圆角
 */
object IOSShapes {
    val medium = RoundedCornerShape(12.dp)
}
