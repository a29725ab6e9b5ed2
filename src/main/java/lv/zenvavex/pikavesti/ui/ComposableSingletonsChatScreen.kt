/*
 * Stores each piece of fixed text used by buttons, menus, dialog titles and text-field labels as
 * one composable lambda, so callers pass the same instance on every recomposition instead of
 * building a new one. Words come from string resources through stringResource, looked up each time
 * a lambda runs, while the few literal strings are escaped symbols. Colours are read from
 * MaterialTheme.colorScheme when the lambda is composed, so they follow whichever theme wraps the
 * caller. Lambdas typed RowScope.() -> Unit fit slots that need a RowScope receiver, such as a
 * Material button's content, and the plain ones fit label, placeholder and title slots. The object
 * holds no state, so the lambdas can be used in any order.
 */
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
 * Shared composable lambdas (labels, buttons and dialog texts) used by the app's screens.
 */
internal object ComposableSingletonsChatScreen {
    /**
     * Reads label_your_name on each composition, so the text follows the current resource
     * configuration.
     */
    val yourNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_your_name))
    }

    /**
     * The fixed 16.sp size and bold weight make this label larger than buttons that keep the size
     * from the surrounding text style.
     */
    val quitButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_quit), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The primary colour is resolved when composed, not when the object is created.
     */
    val changeUserButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_change), color = MaterialTheme.colorScheme.primary)
    }

    val newChatLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_new_chat))
    }

    /**
     * Same text and style as sendButtonContent but a separate instance, so either can be passed
     * without any visible change.
     */
    val openChatButtonContent: @Composable () -> Unit = {
        Text("\u203a", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The escaped symbol and two spaces are joined to the resource text on each composition;
     * newGroupTitle shows the same resource without the prefix.
     */
    val newGroupButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\udc65  " + stringResource(R.string.btn_new_group),
            color = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Same text and colour as deleteChatConfirmButtonContent, minus the bold. It has no receiver,
     * so it cannot fill a RowScope slot.
     */
    val deleteChatMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Paired with deleteChatCancelButtonContent: error colour and bold weight mark the destructive
     * choice, while the cancel side uses dim.
     */
    val deleteChatConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_delete),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * All three cancel buttons here (delete chat, leave group, new group) use dim, so changing
     * that value restyles them together.
     */
    val deleteChatCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    val deleteChatTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.dlg_delete_chat_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Has no RowScope receiver, unlike most button contents here, so it only fits a slot typed ()
     * -> Unit.
     */
    val backButtonContent: @Composable () -> Unit = {
        Text("\u2190", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }

    val membersButtonContent: @Composable RowScope.() -> Unit = {
        Text("\ud83d\udc65", fontSize = 18.sp)
    }

    /**
     * Monospace gives the three bracket and hash characters equal widths.
     */
    val hashMarkButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "[#]",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }

    val copyMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_copy))
    }

    val shareMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_share))
    }

    /**
     * Same text and colour as deleteChatMenuText; being a separate instance, it can be restyled
     * without touching the chat menu.
     */
    val deleteMessageMenuText: @Composable () -> Unit = {
        Text(stringResource(R.string.btn_delete), color = MaterialTheme.colorScheme.error)
    }

    /**
     * No receiver, primary colour and 24.sp, so it cannot replace addNewMemberButtonContent, which
     * needs a RowScope slot.
     */
    val addMemberButtonContent: @Composable () -> Unit = {
        Text(
            "+",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val attachButtonContent: @Composable () -> Unit = {
        Text("\ud83d\udcce", fontSize = 20.sp)
    }

    val messagePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.hint_message))
    }

    /**
     * Same text and style as openChatButtonContent.
     */
    val sendButtonContent: @Composable () -> Unit = {
        Text("\u203a", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Identical to closeMembersButtonContent; both read btn_close.
     */
    val closeSafetyButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_close))
    }

    val safetyTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.safety_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val closeMembersButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_close))
    }

    val membersTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.group_members_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Identical to removeNewMemberButtonContent. The 12.sp size keeps this action smaller than the
     * other buttons.
     */
    val removeMemberButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_remove),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    val addMemberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_add_member))
    }

    /**
     * Same resource as createGroupButtonContent, but without bold weight.
     */
    val createButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_create))
    }

    val leaveGroupButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_leave_group), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Same label as leaveGroupTitle, but error-coloured here and primary-coloured there.
     */
    val leaveGroupConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_leave_group),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    val leaveGroupCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    /**
     * The title reuses the btn_leave_group resource, so editing that string changes the leave
     * buttons and this title together.
     */
    val leaveGroupTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.btn_leave_group),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val createGroupButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_create), fontWeight = FontWeight.Bold)
    }

    val newGroupCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.btn_cancel), color = dim)
    }

    /**
     * Reads the same resource as newGroupButtonContent.
     */
    val newGroupTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.btn_new_group),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }

    val groupNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_group_name))
    }

    /**
     * A separate instance from removeMemberButtonContent, so either can be restyled without
     * affecting the other.
     */
    val removeNewMemberButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.btn_remove),
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    /**
     * Reads label_add_member, the same resource as addMemberLabel.
     */
    val newMemberLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.label_add_member))
    }

    /**
     * Shares the "+" text with addMemberButtonContent but differs in size and colour, so swapping
     * them changes the look.
     */
    val addNewMemberButtonContent: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
