/*
 * Holds fixed composable lambdas that draw the admin screen's button labels and dialog titles, all
 * as single Text calls with Finnish wording. Each is a val in a singleton object, so it is built
 * once and every read returns the same lambda instance.
 */
package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAdminScreen {

    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these lambdas
     * can be passed straight in as button content.
     */
    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "←", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Text("Päivitä", color = lvRed)
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Yritä uudelleen")
    }

    internal val deleteUserButtonContent: @Composable RowScope.() -> Unit = {
        Text("Poista", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteBlockButtonContent: @Composable RowScope.() -> Unit = {
        Text("Poista esto", color = lvRed)
    }

    /**
     * This title takes no RowScope receiver, unlike the button contents, so it fits a plain
     * composable slot.
     */
    internal val deleteUserTitle: @Composable () -> Unit = {
        Text(text = "Poista käyttäjä?", color = lvRed, fontWeight = FontWeight.Bold)
    }

    /**
     * The theme's error color comes from MaterialTheme at composition, so it follows the active
     * theme, while the block confirm below always uses lvRed.
     */
    internal val deleteUserConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("Poista", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }

    internal val deleteUserCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Peruuta", color = dim)
    }

    internal val deleteBlockTitle: @Composable () -> Unit = {
        Text(text = "Poista esto?", color = lvRed, fontWeight = FontWeight.Bold)
    }

    internal val deleteBlockConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Poista", color = lvRed, fontWeight = FontWeight.Bold)
    }

    internal val deleteBlockCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Peruuta", color = dim)
    }
}
