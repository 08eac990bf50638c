/*
 * Renders a chat conversation screen: a header with a back button and the conversation name, a
 * scrolling list of messages, and an input row with a send button. The caller owns all state (list
 * scroll position, the observed message list, the draft text and the coroutine scope); this
 * composable only reads msgs and writes text. Sending trims the draft, clears it, then launches
 * sendChatDialogMessage in the given scope, which forwards the text and other to the view model.
 * ChatBubble draws each message, placing and colouring it by its mine flag.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.veltetra.app.data.ChatMsg
import pt.veltetra.app.ui.theme.coolWhite
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy700
import pt.veltetra.app.ui.theme.navy900

@Composable
internal fun ChatDialogContent(
    state: LazyListState,
    msgs: State<List<ChatMsg>>,
    onClose: () -> Unit,
    name: String,
    scope: CoroutineScope,
    vm: MainViewModel,
    other: String,
    text: MutableState<String>,
) {
    // systemBarsPadding and imePadding keep the content clear of the system bars and the on-screen
    // keyboard, so the input row stays visible while typing.
    Column(modifier = Modifier.systemBarsPadding().imePadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose, modifier = Modifier.padding(6.dp)) {
                Text("Back")
            }
            Text(
                name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // weight(1f) gives the list all the height left after the header and input row, which pins
        // the input row to the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = state,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The placeholder is added alongside the items call, not instead of it; with an empty
            // list items adds nothing, so only the placeholder shows.
            if (msgs.value.isEmpty()) {
                item { Text("No messages yet") }
            }
            // Keying by id keeps each row's identity when messages are inserted; ids must be
            // unique within the list, since LazyColumn rejects duplicate keys.
            items(msgs.value, key = { it.id }) { message ->
                ChatBubble(message)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // maxLines = 4 lets the field grow to four lines and then scroll inside itself.
            OutlinedTextField(
                value = text.value,
                // Input is capped at 1000 characters.
                onValueChange = { text.value = it.take(1000) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message") },
                maxLines = 4,
            )
            // Whitespace-only drafts are ignored: "   " trims to "" and nothing is cleared or
            // sent, while "  hi " is sent as "hi".
            Button(onClick = {
                val t = text.value.trim()
                if (t.isNotEmpty()) {
                    // The input is cleared before the message is sent.
                    text.value = ""
                    // The button does not wait for this coroutine, so quick taps with new text
                    // start separate sends, and cancelling the caller's scope cancels a pending
                    // send.
                    scope.launch {
                        sendChatDialogMessage(vm, other, t)
                    }
                }
            }) {
                Text("Send")
            }
        }
    }
}

private suspend fun sendChatDialogMessage(
    vm: MainViewModel,
    other: String,
    text: String,
) {
    // The field was cleared when the send began, so what is typed while it is pending stays.
    // On a failed send the sent text is not put back.
    vm.sendMessage(other, text)
}

/** Uma mensagem: as minhas à direita, em dourado; as do outro à esquerda. */
@Composable
private fun ChatBubble(m: ChatMsg) {
    // The same mine flag also picks the text colour to contrast with the bubble: navy900 on gold,
    // coolWhite on navy700.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Modifier order matters here: clip before background rounds the fill, padding after
        // background puts the spacing inside the bubble, and widthIn caps it at 280.dp so long
        // messages wrap.
        Text(
            m.text,
            color = if (m.mine) navy900 else coolWhite,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (m.mine) gold else navy700)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
