/*
 * Shows a confirmation dialog for taking back a sent chat message. UnsendDialog decides from the
 * caller's visible flag whether the dialog exists, and passes both callbacks to
 * UnsendDialogContent, which draws a white rounded card with a heart animation, a title, a prompt
 * and two buttons. Cancel, a back press and a tap outside all call onDismiss, while Unsend calls
 * onUnsend. Neither path hides the dialog by itself, so the caller must set visible to false to
 * close it.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibility
import com.example.oriondating.components.reusables.animated.AnimatedHeart

/**
 * The caller owns visibility, so after onUnsend or onDismiss it must set visible to false or the
 * dialog stays on screen.
 */
@Composable
fun UnsendDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onUnsend: () -> Unit
) {
    // When visible is false nothing is composed, so the content's remembered state is dropped and
    // starts fresh the next time the dialog opens.
    if (visible) {
        // Back press and outside taps both go to onDismiss, the same callback the Cancel button
        // uses.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            UnsendDialogContent(
                onDismiss = onDismiss,
                onUnsend = onUnsend
            )
        }
    }
}

@Composable
fun UnsendDialogContent(
    onDismiss: () -> Unit,
    onUnsend: () -> Unit
) {
    // Flipped by each Unsend click just before onUnsend runs, and false again whenever the content
    // is composed anew.
    var isUnsendHovered by remember { mutableStateOf(false) }

    // Clip comes before background so the white fill follows the 20 dp corners, and padding comes
    // last so it insets the column inside that fill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(24.dp)
    ) {
        // Children are centred and kept 16 dp apart, from the heart down to the button row.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Animated Heart
            AnimatedHeart()

            Text(
                text = "Oops! Having second thoughts?",
                style = MaterialTheme.typography.headlineSmall.copy(
                    color = Color(0xFF2F3542),
                    fontWeight = FontWeight.Bold
                )
            )

            Text(
                text = "Don't worry, we've all been there. Want to take back what you said?",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = Color(0xFF57606F)
                )
            )

            // Buttons Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Unsend Button; a click toggles the animated content
                Button(
                    onClick = {
                        isUnsendHovered = !isUnsendHovered
                        onUnsend()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .animateContentSize(),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF4757)
                    )
                ) {
                    // animateContentSize on this button smooths any change in the size of its
                    // content.
                    Text("Unsend")

                    AnimatedVisibility(
                        visible = isUnsendHovered,
                        enter = fadeIn() + scaleIn(initialScale = 0.8f),
                        ) {
                    }
                }

                // Cancel Button
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF2F3542)
                    ),
                ){
                    // Cancel only calls onDismiss, and its weight of 1 matches the Unsend button
                    // so the two split the row width evenly.
                    Text("Cancel")
                }
            }
        }
    }
}
