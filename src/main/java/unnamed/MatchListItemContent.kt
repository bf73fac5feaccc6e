package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel

/** Item content of the match list: shows one match and opens the messenger when it is clicked. */
class MatchListItemContent(
    private val items: List<MatchedUser>,
    private val messageViewModel: MessageViewModel,
    private val navController: NavController
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Ask the composer only when the caller left itemScope's bits unset; 0x4 means changed,
        // 0x2 unchanged.
        if (changed and 0x6 == 0) {
            changed =
                changed or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        // Same rule for index: 0x20 marks changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            changed =
                changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip the item only when the bits report unchanged inputs and the composer allows
        // skipping.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, changed, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val user = items[index]
            // Replace groups must stay balanced; this one closes after MatchMessageItem.
            composer.startReplaceGroup(1901806449)
            val onClick = run {
                composer.startReplaceGroup(-1047027410)
                val viewModel = messageViewModel
                val matchedUser = user
                val controller = navController
                // changedInstance compares identity, so a new but equal MatchedUser still rebuilds
                // the handler.
                var invalid =
                    composer.changedInstance(viewModel)
                invalid =
                    invalid or composer.changedInstance(matchedUser)
                invalid =
                    invalid or composer.changedInstance(controller)
                val remembered = composer.rememberedValue()
                // Recreate the click handler only when one of its captured values changed
                val result = if (invalid || remembered === Composer.Empty) {
                    // The String argument is ignored; recipient and read state are set before
                    // navigating.
                    val value = fun(it: String) {
                        messageViewModel.setRecipient(user)
                        // Nothing is marked read when the match has no last message.
                        user.lastMessage?.let { lastMessage ->
                            messageViewModel.markMessageAsRead(lastMessage._id)
                        }
                        navController.navigate("messenger")
                    }
                    composer.updateRememberedValue(value)
                    (value)
                } else remembered
                val clickHandler =
                    result as (String) -> Unit
                clickHandler
            }
            composer.endReplaceGroup()
            MatchMessageItem(
                user,
                onClick,
                composer,
                0x0
            )
            composer.endReplaceGroup()
            // Guarded like the start so trace start and end stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
