/*
 * Shows a modal dialog for signing in or, when register is true, creating an account. It hands the
 * typed values to a caller-supplied suspend function on a coroutine. A normal return closes the
 * dialog through onDismiss, while a thrown exception's message is shown in error colour. In
 * sign-in mode an optional forgot-password action sends the email to onForgot and shows the text
 * it returns. One busy flag disables both action buttons while either call runs.
 */
package pt.veltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AuthDialog(
    register: Boolean,
    onSubmit: suspend (username: String, email: String, password: String) -> String,
    onDismiss: () -> Unit,
    onForgot: (suspend (email: String) -> String)? = null,
) {
    // These fields survive recomposition but start empty again whenever the dialog re-enters
    // composition.
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // busy is shared by submit and forgot-password, so starting one disables the other until its
    // finally block runs.
    val busy = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            // The returned String is not used; only a normal return versus an
                            // exception decides what happens next.
                            onSubmit(username.value, email.value, pass.value)
                            // Runs only after onSubmit returns without throwing.
                            onDismiss()
                        } catch (e: Exception) {
                            // If the exception has no message, this sets null and hides the error
                            // line.
                            error.value = e.message
                        } finally {
                            // Runs on both success and failure, so the button is always
                            // re-enabled.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text(if (register) "Criar conta" else "Entrar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(if (register) "Criar conta" else "Entrar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (register) {
                    // In sign-in mode this field is absent and username keeps its initial value.
                    OutlinedTextField(value = username.value, onValueChange = { username.value = it }, label = { Text("Nome de utilizador") }, singleLine = true)
                }
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it.trim() },
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = pass.value,
                    onValueChange = { pass.value = it },
                    label = { Text("Senha") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Offered only in sign-in mode and only when a callback is supplied.
                if (!register && onForgot != null) {
                    TextButton(
                        onClick = {
                            busy.value = true
                            info.value = null
                            scope.launch {
                                try {
                                    // Sends the email as currently typed and shows whatever text
                                    // the callback returns.
                                    info.value = onForgot(email.value)
                                } catch (e: Exception) {
                                    error.value = e.message
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        enabled = !busy.value,
                    ) { Text("Esqueceu-se da senha?") }
                }
                // Info and error are independent, so both lines can be visible at once.
                info.value?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                error.value?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
