/*
 * Renders a chat input row: an attach button, then a rounded text field with an emoji button
 * inside it, then a round send button. MessageInput remembers the typing flag, the last keystroke
 * time and a coroutine scope. It passes them, with its callbacks, to a MessageInputContent built
 * anew on each recomposition, and that object's invoke draws the field and buttons. Each text
 * change reports a typing start once, stamps the time and, unless the text is empty, schedules a
 * two-second check that reports the end only if no later keystroke came. Send fires from the
 * button or from the keyboard's send action.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: the typing flag and timestamp belong to the caller's remembered
 * state, so they survive even though a new instance is built on every recomposition.
 */
private class MessageInputContent(
    private val onSendClick: () -> Unit,
    private val messageText: TextFieldValue,
    private val onMessageChange: (TextFieldValue) -> Unit,
    private val onTypingStart: () -> Unit,
    private val onTypingEnd: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onEmojiClick: () -> Unit,
    private val isTyping: MutableState<Boolean>,
    private val lastTypingTime: MutableLongState
) {
    @Composable
    fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFF0F2F5)),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each change is forwarded unaltered before anything else, so the parent owns
                    // the text; the typing logic below only reads newValue.
                    BasicTextField(
                        value = messageText,
                        onValueChange = { newValue ->
                            onMessageChange(newValue)
                            val currentTime = System.currentTimeMillis()
                            // Send typing event with debounce
                            if (!isTyping.value) {
                                // The flag guards onTypingStart so it fires once per typing spell
                                // rather than on every keystroke.
                                isTyping.value = true
                                onTypingStart()
                            }
                            lastTypingTime.value = currentTime
                            if (newValue.text.isEmpty()) {
                                // Clearing the text ends typing at once without waiting for the
                                // delay, and no check coroutine is launched for this change.
                                isTyping.value = false
                                onTypingEnd()
                            } else {
                                // One coroutine is launched per keystroke; they run in the scope
                                // remembered by MessageInput, so pending ones are cancelled when
                                // it leaves composition.
                                coroutineScope.launch {
                                    delay(2000)
                                    // Only the coroutine of the latest keystroke passes the time
                                    // test. Example: keys at 0 ms and 1500 ms; the first check
                                    // wakes at 2000, sees 500 ms elapsed and does nothing; the
                                    // second wakes at 3500, sees 2000 and ends typing. The
                                    // isTyping test keeps onTypingEnd from firing again after an
                                    // emptied text has already ended the spell.
                                    if (isTyping.value && (System.currentTimeMillis() - lastTypingTime.value) >= 2000) {
                                        isTyping.value = false
                                        onTypingEnd()
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        textStyle = TextStyle(
                            color = Color.Black,
                            fontSize = 16.sp
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { onSendClick() }),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = MessageInputDecoration(messageText = messageText)
                    )
                    // Sits inside the rounded box to the right of the field, which takes the
                    // remaining width through its weight.
                    IconButton(
                        onClick = onEmojiClick,
                        modifier = Modifier.size(40.dp),
                        content = {
                            Icon(imageVector = Icons.Default.Face, contentDescription = "Emoji")
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Uses the same handler as the keyboard's send action, so both paths send identically.
            IconButton(
                onClick = onSendClick,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                content = {
                    Icon(imageVector = Icons.Default.Send, contentDescription = "Send")
                }
            )
        }
    }
}

/**
 * The message field with its emoji and send buttons, and a button to attach images. Typing starts
 * and ends are reported through onMessageFocus and onMessageUnfocus, debounced by two seconds.
 */
@Composable
fun MessageInput(
    message: TextFieldValue,
    onMessageChange: (TextFieldValue) -> Unit,
    onSendMessage: () -> Unit,
    onEmojiClick: () -> Unit,
    onAttachClick: () -> Unit,
    onMessageFocus: () -> Unit,
    onMessageUnfocus: () -> Unit
) {
    // All three are remembered so the typing state and the scope persist across recompositions;
    // MessageInputContent only borrows them.
    val coroutineScope = rememberCoroutineScope()
    val isTyping = remember { mutableStateOf(false) }
    val lastTypingTime = remember { mutableLongStateOf(0L) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The attach button sits outside the rounded field, to its left.
        IconButton(onClick = onAttachClick, modifier = Modifier.padding(start = 4.dp).size(40.dp)) {
            Icon(imageVector = Icons.Default.Add, contentDescription = "Attach")
        }
        Box(modifier = Modifier.weight(1f)) {
            // Positional arguments follow the constructor order, so onMessageFocus becomes
            // onTypingStart and onMessageUnfocus becomes onTypingEnd.
            MessageInputContent(
                onSendMessage, message, onMessageChange, onMessageFocus, onMessageUnfocus,
                coroutineScope, onEmojiClick, isTyping, lastTypingTime
            ).invoke()
        }
    }
}

/**
 * Draws the field with a hint while it is empty.
 */
fun MessageInputDecoration(messageText: TextFieldValue): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box(contentAlignment = Alignment.CenterStart) {
        // The hint is drawn beneath the inner field in the same box and vanishes as soon as
        // messageText has any character; it reads the value captured when this lambda was built,
        // and MessageInputContent builds a new one on each recomposition.
        if (messageText.text.isEmpty()) Text("Type a message", color = Color.Gray, fontSize = 16.sp)
        innerTextField()
    }
}
