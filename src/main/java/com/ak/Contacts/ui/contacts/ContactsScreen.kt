/*
 * Renders a contacts screen from state the caller passes in, and reports refresh and backup taps
 * back only through callbacks. Below a top bar with refresh and backup actions, the content area
 * is split evenly. One half shows a contact list, or a loading, error or empty state. The other
 * half shows two fixed ad placeholder boxes. A backup result message is shown once as a snackbar,
 * and onClearBackupResultMessage is called after it closes. BackupDialog stands apart: it builds a
 * timestamped title once and hands it to onConfirm.
 */
package com.ak.contacts.ui.contacts

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ak.contacts.model.Contact
import com.ak.contacts.ui.components.IOSAlertDialog
import com.ak.contacts.ui.components.IOSButton
import com.ak.contacts.ui.components.IOSCard
import com.ak.contacts.ui.components.IOSProgressIndicator
import com.ak.contacts.ui.components.IOSTextButton
import com.ak.contacts.ui.components.IOSTopBar
import com.ak.contacts.ui.theme.IOSColors
import com.ak.contacts.ui.theme.IOSShapes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ContactsScreen(
    contacts: List<Contact>,
    isLoading: Boolean,
    errorMessage: String?,
    backupResultMessage: String? = null,
    onClearBackupResultMessage: () -> Unit = {},
    onRefresh: () -> Unit,
    onCreateBackup: () -> Unit
) {
    // Keyed on the message, so each new message value recreates this flag. It starts true for a
    // non-null message and false for null.
    val showBackupResultSnackbar = remember(backupResultMessage) { 
        mutableStateOf(backupResultMessage != null) 
    }
    // Remembered without keys, so the same host survives recompositions and a snackbar that is
    // showing is not lost.
    val snackbarHostState = remember { SnackbarHostState() }
    
    // 显示备份结果的Snackbar
    LaunchedEffect(backupResultMessage) {
        // The effect restarts whenever the message value changes. showSnackbar suspends until the
        // snackbar is dismissed or its Long duration ends, so the two lines below run only after
        // it closes. If a different message arrives first, this coroutine is cancelled and the
        // clear callback is not called for the earlier message.
        if (backupResultMessage != null && showBackupResultSnackbar.value) {
            snackbarHostState.showSnackbar(
                message = backupResultMessage,
                actionLabel = "关闭",
                duration = SnackbarDuration.Long
            )
            // Clearing the flag before notifying the caller matters if the caller sets the message
            // to null. The effect then re-keys to null, and the null check makes it do nothing.
            showBackupResultSnackbar.value = false
            onClearBackupResultMessage()
        }
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSColors.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // The refresh icon calls onRefresh directly. The backup button wraps onCreateBackup in
            // a remembered lambda, which is rebuilt only when that callback instance changes.
            IOSTopBar(
                title = "我的联系人",
                actions = {
                    IconButton(onClick = onRefresh) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "刷新",
                            tint = IOSColors.primary
                        )
                    }
                    
                    Spacer(Modifier.width(4.dp))
                    
                    IOSButton(
                        onClick = remember(onCreateBackup) {
                            {
                                // Logs every tap before delegating. The tap never opens
                                // BackupDialog here: it only calls onCreateBackup.
                                Log.d("ContactsScreen", "备份联系人按钮点击")
                                onCreateBackup()
                            }
                        },
                        modifier = Modifier.padding(start = 4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudUpload,
                            contentDescription = "备份",
                            tint = Color.White,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(text = "测试备份")
                    }
                }
            )
            
            // The bar appears whenever loading is true, including when contacts are already
            // listed, so a refresh keeps the old list visible beneath it.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = IOSColors.primary,
                    trackColor = Color.Transparent
                )
            }
            
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The list box and the ad column below each take weight 0.5f, so each gets half
                // the height left after padding.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.5f)
                ) {
                    // Branch order sets priority. Loading with an empty list shows a spinner even
                    // if an error is set. A non-null error hides a non-empty list. Loading with
                    // contacts present and no error falls through to the list, with only the top
                    // bar signalling progress.
                    when {
                        isLoading && contacts.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                IOSProgressIndicator()
                            }
                        }
                        
                        errorMessage != null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = errorMessage,
                                    color = IOSColors.error,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        
                        contacts.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "没有联系人",
                                    color = IOSColors.gray3,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        
                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Items are addressed by index with no keys, so Compose identifies
                                // rows by position, not by contact.
                                items(contacts.size) { index ->
                                    ContactItem(contact = contacts[index])
                                }
                            }
                        }
                    }
                }
                
                // Padding is applied after weight, so the 8dp vertical padding is taken from
                // inside this half.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.5f)
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "广告区域",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        color = IOSColors.gray3,
                        style = MaterialTheme.typography.titleMedium
                    )
                    
                    // weight(1f) gives the row all the column height left after the title. The two
                    // placeholders, each weighted 1f, split the width equally after the 12dp gap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        AdPlaceholder(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            text = "广告位 1"
                        )
                        
                        AdPlaceholder(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            text = "广告位 2"
                        )
                    }
                }
            }
        }
        
        // 备份结果Snackbar
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
        ) { data ->
            Snackbar(
                modifier = Modifier.fillMaxWidth(),
                shape = IOSShapes.medium,
                containerColor = IOSColors.surface,
                contentColor = IOSColors.onSurface,
                action = {
                    IOSTextButton(
                        onClick = { data.dismiss() }
                    ) {
                        // This custom action does not read the actionLabel passed to showSnackbar.
                        // Tapping it calls data.dismiss(), which resumes showSnackbar in the
                        // effect above so the message gets cleared.
                        Text(text = "关闭")
                    }
                }
            ) {
                Column {
                    // The Column stacks the message with an optional hint line. That hint depends
                    // only on a substring match against the message text.
                    Text(
                        text = data.visuals.message,
                        color = IOSColors.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    
                    // 如果是备份成功消息，显示导航引导
                    if (data.visuals.message.contains("备份成功")) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "请访问备份管理页面查看",
                            color = IOSColors.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed, non-interactive box with centred label text. Size and position come entirely from
 * the caller's modifier.
 */
@Composable
fun AdPlaceholder(
    modifier: Modifier = Modifier,
    text: String
) {
    // The caller's modifier comes first, so its weight and height constrain the box before the
    // white background and the translucent border are drawn. Both use the same shape, so their
    // corners match.
    Box(
        modifier = modifier
            .background(
                color = Color.White,
                shape = IOSShapes.medium
            )
            .border(
                1.dp,
                IOSColors.gray1.copy(alpha = 0.3f),
                IOSShapes.medium
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = IOSColors.gray2,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shows one contact as a card with its name, phone line and an optional email line.
 */
@Composable
fun ContactItem(contact: Contact) {
    IOSCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = contact.name,
                color = IOSColors.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            
            Spacer(modifier = Modifier.height(4.dp))
            
            // The phone line is always drawn, even when the number is empty, leaving the label
            // with nothing after it.
            Text(
                text = "电话: ${contact.phoneNumber}",
                color = IOSColors.gray3,
                style = MaterialTheme.typography.bodyMedium
            )
            
            // Email is skipped when it is null, empty or only whitespace. When skipped, its 4dp
            // spacer is also dropped so no extra gap is left.
            if (!contact.email.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "邮箱: ${contact.email}",
                    color = IOSColors.gray3,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@Composable
fun BackupDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit
) {
    // 自动生成标题：联系人备份 - 年月日 时:分
    val currentDate = remember {
        // remember has no keys, so the timestamp is fixed at the dialog's first composition. It
        // reflects when the dialog opened, not when confirm was tapped, and it uses the device's
        // default locale.
        val sdf = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault())
        "联系人备份 - ${sdf.format(Date())}"
    }
    
    // This sits in the composable body, so it logs on every recomposition, not once per dialog.
    Log.d("BackupDialog", "备份对话框组件初始化")
    
    IOSAlertDialog(
        onDismissRequest = onDismiss,
        title = "开始备份联系人",
        text = "确定要备份您的联系人吗？系统将创建一份您当前所有联系人的备份，并保存到服务器。",
        confirmButton = {
            IOSButton(
                onClick = remember(onConfirm) {
                    {
                        // The lambda is remembered per onConfirm. It captures currentDate, which
                        // never changes while the dialog stays composed, so the value it reads is
                        // never stale.
                        Log.d("BackupDialog", "确认按钮点击，自动生成名称: $currentDate")
                        onConfirm(currentDate, null) // 使用自动生成的标题，无需备注
                    }
                }
            ) {
                Text(text = "开始备份")
            }
        },
        dismissButton = {
            IOSTextButton(
                onClick = onDismiss
            ) {
                Text(text = "取消")
            }
        }
    )
}
