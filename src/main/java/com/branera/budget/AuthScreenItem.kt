/*
 * Renders the sign-in or account-creation form as a lazy list item, keeping all state in
 * MutableState holders owned by the caller. The text fields write straight into those holders. The
 * main button reads them and passes them to onCreate or onSignIn, together with a done callback.
 * done stores the result message and clears busy, which kept the button disabled meanwhile. The
 * mode toggle switches between the two forms and drops any shown message.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AuthScreenItem(
    onCreate: (String, String, String, (String) -> Unit) -> Unit,
    onSignIn: (String, String, (String) -> Unit) -> Unit,
    createMode: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    Text("Budget", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Black)
    Text(if (createMode.value) "Create your account" else "Sign in")
    Spacer(Modifier.height(24.dp))
    // The name field exists only in create mode. Whatever was typed stays in name after switching
    // back, but only onCreate receives it.
    if (createMode.value) {
        OutlinedTextField(
            name.value,
            { name.value = it },
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
    }
    OutlinedTextField(
        email.value,
        { email.value = it },
        label = { Text("Email") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        password.value,
        { password.value = it },
        label = { Text("Password") },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
    // The message and its spacer appear only while message is non-null; it is nulled before each
    // submit and on every mode toggle.
    message.value?.let {
        Spacer(Modifier.height(12.dp))
        Text(it)
    }
    Spacer(Modifier.height(18.dp))
    // busy is set before either callback runs, so the button stays disabled until the callback
    // invokes done; a callback that never calls done leaves it disabled.
    Button(
        onClick = {
            busy.value = true
            val done = { result: String ->
                message.value = result
                busy.value = false
            }
            message.value = null
            if (createMode.value) {
                // Arguments go in email, password, name order, so the caller's onCreate lambda
                // must take its three strings in that order.
                onCreate(email.value, password.value, name.value, done)
            } else {
                onSignIn(email.value, password.value, done)
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value
    ) {
        Text(if (createMode.value) "CREATE ACCOUNT" else "SIGN IN WITH BRANERA")
    }
    // Flipping the mode keeps the typed email, password and name and leaves busy untouched.
    TextButton(
        onClick = {
            createMode.value = !createMode.value
            message.value = null
        }, modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (createMode.value) "I already have an account" else "Create a new account")
    }
}
