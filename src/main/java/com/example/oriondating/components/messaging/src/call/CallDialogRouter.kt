package com.example.oriondating.components.messaging.src.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.oriondating.components.messaging.data.CallData
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel
import com.example.oriondating.components.messaging.sdk.call.CallState
import com.example.oriondating.components.messaging.src.ElegantDialogContent
import com.example.oriondating.libs.constructMediaUrl

/**
 * Shows the dialog or screen that the call view model's state asks for: the outgoing or incoming
 * request, the in-call screen, and the rejected, busy and ended dialogs, which reset the call when
 * they are closed.
 */
@Composable
fun CallDialogRouter() {
    val viewModel = LocalCallViewModel.current
    val state by viewModel.currentState.collectAsState()
    val partner = LocalMessageViewModel.current.uiState.collectAsState().value.currentChatPartner
    // The caller has no call data until the other side answers; the chat partner it calls stands in.
    val callData = viewModel.callData.collectAsState().value ?: partner?.let {
        CallData(from = it.matchId, to = "", username = it.username, profilePicturePath = it.profilePicturePath)
    }

    when (state) {
        CallState.Requested -> Dialog(onDismissRequest = {}) {
            ElegantDialogContent(
                title = "Calling",
                message = "Calling ${callData?.username.orEmpty()}…",
                profilePicUrl = constructMediaUrl(callData?.profilePicturePath.orEmpty()),
                onClickConfirm = { viewModel.endCall() },
                confirmText = "Cancel call"
            )
        }
        CallState.Ringing -> CallRequestUI(
            currentCallData = callData,
            onCallAccept = { callData?.let { viewModel.acceptCall(it.from) } },
            onCallReject = { viewModel.rejectCall() }
        )
        CallState.Connected, CallState.Reconnecting -> Dialog(
            onDismissRequest = {},
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            VideoCallScreen(
                viewModel::toggleAudio,
                viewModel::toggleVideo,
                viewModel::switchCamera,
                viewModel::toggleSpeakerphone,
                viewModel::endCall
            )
        }
        CallState.Rejected -> CallRejectedUI(callData, viewModel::resetCall)
        CallState.Busy -> CallBusyUI(callData, viewModel::resetCall)
        CallState.Ended, CallState.Failed -> CallEndedUI(callData, viewModel::resetCall)
        CallState.Idle -> {}
    }
}
