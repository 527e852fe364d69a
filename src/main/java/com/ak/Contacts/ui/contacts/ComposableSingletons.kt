/*
 * Keeps composable lambdas for a refresh icon, button labels and a snackbar in one object, for use
 * as slot content. Icon tint, snackbar shape and colors come from IOSColors and IOSShapes, with
 * white content and dismiss content over gray3. The label lambdas take a RowScope receiver, which
 * fits button content slots. cancelButtonText also writes a debug log entry each time it composes.
 */
package com.ak.contacts.ui.contacts

import android.util.Log
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ak.contacts.ui.theme.IOSColors
import com.ak.contacts.ui.theme.IOSShapes

/**
 * Each property is created once, when the object is initialized, so every caller receives the same
 * lambda instance rather than a new one per composition.
 */
object ComposableSingletons {
    
    // Refresh icon lambda
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新",
            tint = IOSColors.primary
        )
    }
    
    // Backup button text
    internal val backupButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "备份",
            style = MaterialTheme.typography.bodyMedium
        )
    }
    
    // Snackbar content
    internal val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            shape = IOSShapes.medium,
            containerColor = IOSColors.gray3,
            contentColor = Color.White,
            actionColor = IOSColors.primary,
            actionContentColor = Color.White,
            dismissActionContentColor = Color.White
        )
    }
    
    // Confirm button
    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("确定")
    }
    
    // Cancel button in BackupDialog
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Log.d("BackupDialog", "取消按钮点击")
        Text("取消")
    }
}
