package lv.zenvavex.pikavesti

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Content of the unlock button. */
internal val unlockButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.btn_unlock))
}
