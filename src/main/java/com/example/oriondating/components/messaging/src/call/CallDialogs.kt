/*
 * Shows modal dialogs for call outcomes and incoming calls. Each one fills the shared
 * ElegantDialogContent with the caller's username and a profile picture URL built by
 * constructMediaUrl from the CallData path. A dialog stays on screen for as long as the caller
 * keeps composing it, and it reports clicks and dismissals only through the callbacks passed in.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import com.example.oriondating.components.messaging.data.CallData
import com.example.oriondating.components.messaging.src.ElegantDialogContent
import com.example.oriondating.libs.constructMediaUrl

@Composable
fun CallRejectedUI(currentCallData: CallData?, onClickConfirm: () -> Unit) {
    // A back press or an outside tap runs the same callback as the confirm button.
    Dialog(onDismissRequest = onClickConfirm) {
        // With null call data the Dialog still opens but has no content, so only a dismiss reaches
        // onClickConfirm.
        currentCallData?.let {
            ElegantDialogContent(
                title = "Call Rejected",
                message = "The call from ${it.username} was rejected.",
                profilePicUrl = constructMediaUrl(it.profilePicturePath),
                onClickConfirm = onClickConfirm
            )
        }
    }
}

@Composable
fun CallBusyUI(currentCallData: CallData?, onClickConfirm: () -> Unit) {
    Dialog(onDismissRequest = onClickConfirm) {
        currentCallData?.let {
            ElegantDialogContent(
                title = "User Busy",
                message = "${it.username} is currently busy.",
                profilePicUrl = constructMediaUrl(it.profilePicturePath),
                onClickConfirm = onClickConfirm
            )
        }
    }
}

@Composable
fun CallEndedUI(currentCallData: CallData?, onClickConfirm: () -> Unit) {
    Dialog(onDismissRequest = onClickConfirm) {
        currentCallData?.let {
            ElegantDialogContent(
                title = "Call Ended",
                message = "The call with ${it.username} has ended.",
                profilePicUrl = constructMediaUrl(it.profilePicturePath),
                onClickConfirm = onClickConfirm
            )
        }
    }
}

@Composable
fun CallRequestUI(currentCallData: CallData?, onCallAccept: () -> Unit, onCallReject: () -> Unit) {
    // Dismissing an incoming call counts as rejecting it.
    Dialog(onDismissRequest = onCallReject) {
        currentCallData?.let {
            // Only this dialog shows a cancel button: confirm accepts the call and cancel rejects
            // it.
            ElegantDialogContent(
                title = "Incoming Call",
                message = "You have an incoming call from ${it.username}.",
                profilePicUrl = constructMediaUrl(it.profilePicturePath),
                onClickConfirm = onCallAccept,
                onClickCancel = onCallReject,
                showCancelButton = true
            )
        }
    }
}
