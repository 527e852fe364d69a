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
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = IOSColors.primary
        )
    }

    /** "返回备份列表"按钮文本 */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("返回备份列表")
    }

    /** "重试"按钮文本 */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    /** "恢复联系人"按钮文本 */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("恢复联系人")
    }

    /** "删除此备份"按钮文本 */
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("删除此备份")
    }

    /** "确认恢复"按钮文本 */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("确认恢复")
    }

    /** "取消"文本按钮内容 */
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /** "确认删除"按钮文本 */
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("确认删除")
    }

    /** "取消"文本按钮内容 */
    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

}
