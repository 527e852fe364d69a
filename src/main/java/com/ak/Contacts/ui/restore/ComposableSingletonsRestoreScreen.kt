package com.ak.contacts.ui.restore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ak.contacts.ui.theme.IOSColors

/**
 * 收集顶部栏和按钮中不随状态变化的 Lambda 内容。
 */
object ComposableSingletonsRestoreScreen {

    /** 导航图标：返回箭头 */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = IOSColors.primary
        )
    }

    /** "返回备份列表"按钮文本 */
    internal val backToBackupListText: @Composable RowScope.() -> Unit = {
        Text("返回备份列表")
    }

    /** "重试"按钮文本 */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    /** "恢复联系人"按钮文本 */
    internal val restoreContactsText: @Composable RowScope.() -> Unit = {
        Text("恢复联系人")
    }

    /** "删除此备份"按钮文本 */
    internal val deleteBackupText: @Composable RowScope.() -> Unit = {
        Text("删除此备份")
    }

    /** "确认恢复"按钮文本 */
    internal val confirmRestoreText: @Composable RowScope.() -> Unit = {
        Text("确认恢复")
    }

    /** "取消"文本按钮内容 */
    internal val cancelRestoreText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /** "确认删除"按钮文本 */
    internal val confirmDeleteText: @Composable RowScope.() -> Unit = {
        Text("确认删除")
    }

    /** "取消"文本按钮内容 */
    internal val cancelDeleteText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

}
