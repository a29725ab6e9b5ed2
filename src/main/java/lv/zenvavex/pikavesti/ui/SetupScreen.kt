/*
 * Shows the login screen that collects a user name. The typed name lives in local state, while
 * loading and error come from the caller. The caller therefore decides when a login is running and
 * what failed, and this screen only disables input during loading and shows the error text.
 */
package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.zenvavex.pikavesti.R

/**
 * First screen: the user picks a name and logs in with it. [onLogin] gets the trimmed name,
 * [onCancel] closes the app, and [error] is shown below the buttons.
 */
@Composable
fun SetupScreen(onLogin: (String) -> Unit, onCancel: () -> Unit, loading: Boolean, error: String?) {
    // The name is kept across recompositions, so it survives the loading phase and a failed
    // attempt without being retyped.
    var name by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = lvCream) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.app_title),
                color = lvRed, fontWeight = FontWeight.Bold, fontSize = 28.sp,
            )
            Text(stringResource(R.string.app_subtitle), color = dim, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))
            // The field is locked while loading, so the name cannot change under a login that is
            // already running.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = ComposableSingletonsChatScreen.yourNameLabel,
                singleLine = true,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            )
            // Checking isNotBlank on the untrimmed text matches the trimmed result being
            // non-empty. For example, "  ann " sends "ann", and "   " keeps the button disabled.
            Spacer(Modifier.height(16.dp))
            // A blank name is never sent, nor a second login while one runs.
            Button(
                onClick = { onLogin(name.trim()) },
                enabled = name.isNotBlank() && !loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label switches to the logging-in string while loading is true, and back to
                // the login string once the caller clears loading.
                Text(stringResource(if (loading) R.string.btn_logging_in else R.string.btn_login))
            }
            // Cancel stays enabled during loading, unlike the field and the login button.
            TextButton(onClick = onCancel, content = ComposableSingletonsChatScreen.quitButtonContent)
            // Any non-null error is shown, even while a new login is loading. Hiding it is up to
            // the caller, which must pass null.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
