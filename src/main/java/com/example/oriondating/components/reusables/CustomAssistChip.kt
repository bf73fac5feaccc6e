/*
 * Draws a Material 3 assist chip with the given text as its label, the content slot as its leading
 * icon, and caller-chosen container, label and border colors.
 */
package com.example.oriondating.components.reusables

import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The content slot feeds the chip's leading icon; contentColor is only applied to the label text.
 */
@Composable
fun CustomAssistChip(
    text: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit = {},
    containerColor: Color = Color(80, 250, 80),
    contentColor: Color = Color.White,
    borderColor: Color = Color.Blue

) {
    // The border is built for the enabled state, so borderColor is the color it draws with.
    AssistChip(
        onClick = onClick,
        label = { Text(text) },
        leadingIcon = content,
        colors = AssistChipDefaults.assistChipColors(
            containerColor = containerColor,
            labelColor = contentColor
        ),
        border = AssistChipDefaults.assistChipBorder(
            enabled = true,
            borderColor = borderColor
        )
    )
}
