package lv.zenvavex.pikavesti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import lv.zenvavex.pikavesti.R

/**
 * Shared composable lambdas (labels, buttons and dialog texts) used by the chat screen.
 */
internal object `ComposableSingletons$ChatScreenKt` {
    /**
     * Each val is set once when the object loads, so every caller and every recomposition gets the
     * same lambda instance. stringResource runs at composition, so the text follows the current
     * locale.
     */
    val `lambda$_1700322931`: @Composable () -> Unit = {
        Text(stringResource(R.string.label_your_name))
    }

    /**
     * The RowScope receiver matches content slots that run inside a Row, such as Material3 button
     * content. Receiverless lambdas fit slots like labels and titles. A lambda only fits a slot
     * whose receiver type matches.
     */
    val `lambda$_392412366`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_quit), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda$1914748693`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_change), color = MaterialTheme.colorScheme.primary)
    }

    val `lambda$450940353`: @Composable () -> Unit = {
        Text(stringResource(R.string.label_new_chat))
    }

    /**
     * Same text and style as lambda$1782329625 but a separate instance, so either can be passed
     * without any visible change.
     */
    val `lambda$1220178555`: @Composable () -> Unit = {
        Text("\u203a", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The escape is a surrogate pair forming one glyph. The two spaces keep it apart from the
     * localized label.
     */
    val `lambda$27959865`: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\udc65  " + stringResource(R.string.btn_new_group),
            color = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Same text and colour as lambda$114905878, minus the bold. It has no receiver, so it cannot
     * fill a RowScope slot.
     */
    val `lambda$1335175733`: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
    }

    val `lambda$114905878`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_delete),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$_60216424`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    val `lambda$1426675037`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.dlg_delete_chat_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$1913601104`: @Composable () -> Unit = {
        Text("\u2190", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda$1230003336`: @Composable RowScope.() -> Unit = {
        Text("\ud83d\udc65", fontSize = 18.sp)
    }

    /**
     * Monospace keeps the three bracket characters at even widths next to proportional labels.
     */
    val `lambda$1095231825`: @Composable RowScope.() -> Unit = {
        Text(
            "[#]",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }

    val `lambda$_1960927885`: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_copy))
    }

    val `lambda$2088642538`: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_share))
    }

    val `lambda$_724640018`: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
    }

    val `lambda$1360577943`: @Composable () -> Unit = {
        Text(
            "+",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$1486660238`: @Composable () -> Unit = {
        Text("\ud83d\udcce", fontSize = 20.sp)
    }

    val `lambda$_1157932430`: @Composable () -> Unit = {
        Text(stringResource(R.string.hint_message))
    }

    val `lambda$1782329625`: @Composable () -> Unit = {
        Text("\u203a", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda$2119600213`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_close))
    }

    val `lambda$1938550446`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.safety_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$_2020853921`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_close))
    }

    val `lambda$2043096614`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.group_members_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Identical to lambda$_262886682. The 12.sp size keeps this action smaller than the other
     * buttons.
     */
    val `lambda$_2142834319`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_remove),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    val `lambda$1984734327`: @Composable () -> Unit = {
        Text(stringResource(R.string.label_add_member))
    }

    val `lambda$_59258803`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_create))
    }

    val `lambda$_1662225382`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_leave_group), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Same label as lambda$1779159531, but error-coloured here and primary-coloured there.
     */
    val `lambda$_154834972`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_leave_group),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$_310815514`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    val `lambda$1779159531`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.btn_leave_group),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$208571801`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_create), fontWeight = FontWeight.Bold)
    }

    val `lambda$_1073600485`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    val `lambda$_1232587040`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.btn_new_group),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val `lambda$1062723249`: @Composable () -> Unit = {
        Text(stringResource(R.string.label_group_name))
    }

    val `lambda$_262886682`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_remove),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    val `lambda$836854677`: @Composable () -> Unit = {
        Text(stringResource(R.string.label_add_member))
    }

    /**
     * Shares the "+" text with lambda$1360577943 but differs in size and colour, so swapping them
     * changes the look.
     */
    val `lambda$_1345353096`: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
