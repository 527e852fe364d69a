/*
 * Shows one backup's details and lets the user restore or delete it. The screen holds no restore
 * or delete logic of its own: it only calls onRestore, onDelete and onBackClick, and the lower
 * half is chosen purely from the restoreState value passed in. A null state shows the two action
 * buttons. Loading shows a spinner, Success shows the imported count, and Error shows the message
 * with a retry. Two local flags gate confirmation dialogs, so the first restore and every delete
 * need a second tap before the callback fires.
 */
package com.ak.contacts.ui.restore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.repository.Resource
import com.ak.contacts.ui.components.IOSAlertDialog
import com.ak.contacts.ui.components.IOSButton
import com.ak.contacts.ui.components.IOSCard
import com.ak.contacts.ui.components.IOSProgressIndicator
import com.ak.contacts.ui.components.IOSTextButton
import com.ak.contacts.ui.components.IOSTopBar
import com.ak.contacts.ui.theme.IOSColors
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * restoreState is nullable: null means no restore has started, and the non-null cases drive the
 * status area. The backup card above it is drawn the same way whatever the state.
 */
@Composable
fun RestoreScreen(
    backup: BackupInfo,
    restoreState: Resource<ContactsBackup>?,
    onRestore: () -> Unit,
    onBackClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Formats as 24-hour time with the device locale. The formatter is not wrapped in remember, so
    // a new one is built on every recomposition.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    // Held with remember, not rememberSaveable, so the flag survives recomposition but resets to
    // false if this composable leaves composition, for example on a configuration change.
    var showConfirmDialog by remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    
    // Only the screen content sits inside this Box. The two dialogs below are emitted after it at
    // the top level of RestoreScreen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSColors.background)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 顶部栏
            IOSTopBar(
                title = "恢复备份",
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
            
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                IOSCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        Text(
                            text = backup.backupName,
                            style = MaterialTheme.typography.titleLarge,
                            color = IOSColors.onSurface
                        )
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // The label text and the dateFormat pattern together decide what the user
                        // sees, for example a timestamp shaped like yyyy-MM-dd HH:mm:ss.
                        Text(
                            text = "备份时间: ${dateFormat.format(backup.backupTime)}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = IOSColors.gray3
                        )
                        
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // Shows backup.contacts exactly as the backup metadata reports it. It is
                        // not a count taken from restored data.
                        Text(
                            text = "联系人数量: ${backup.contacts}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = IOSColors.gray3
                        )
                        
                        // Shows the description only when it is non-null and not blank. The spacer
                        // lives inside the check, so a missing description leaves no extra gap
                        // under the count line.
                        backup.description?.let {
                            if (it.isNotBlank()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "描述: $it",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = IOSColors.gray3
                                )
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // Each branch fills the same area under the card, so at most one of spinner,
                // result, error or action buttons is on screen at a time.
                when (restoreState) {
                    is Resource.Loading -> {
                        // No buttons in this branch, so the user cannot start a second restore or
                        // a delete while Loading is shown. Only the top-bar back arrow stays
                        // active.
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                IOSProgressIndicator()
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "正在恢复联系人...",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = IOSColors.gray3
                                )
                            }
                        }
                    }
                    is Resource.Success -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The count comes from the restored data, not from the backup
                                // metadata. If data or its contacts list is null it falls back to
                                // 0. The number shown here can therefore differ from the count in
                                // the card above.
                                Text(
                                    text = "恢复成功！成功导入 ${restoreState.data?.contacts?.size ?: 0} 个联系人。",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = IOSColors.success
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // After success the only action offered is leaving the screen
                                // through onBackClick. The restore button is not shown again.
                                IOSButton(
                                    onClick = onBackClick
                                ) {
                                    Text("返回")
                                }
                            }
                        }
                    }
                    is Resource.Error -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // restoreState.message is interpolated as-is, so a null message
                                // would print as the text "null" after the colon.
                                Text(
                                    text = "恢复失败: ${restoreState.message}",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = IOSColors.error
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // Retry calls onRestore directly and skips the confirmation
                                // dialog. The user already confirmed once before this error could
                                // appear.
                                IOSButton(
                                    onClick = onRestore
                                ) {
                                    Text("重试")
                                }
                            }
                        }
                    }
                    // This is the idle state and the only one where delete is offered, so a backup
                    // cannot be deleted during or after a restore on this screen.
                    null -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "确认要恢复此备份吗？这将会把备份中的联系人添加到您的通讯录中。确定要继续吗？",
                                style = MaterialTheme.typography.bodyLarge,
                                color = IOSColors.gray3
                            )
                            
                            Spacer(modifier = Modifier.height(24.dp))
                            
                            // Both buttons take weight 1f, so they split the row width equally
                            // after the 32dp side padding and the 16dp gap.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 32.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Only raises the dialog flag. The actual restore starts from the
                                // dialog's confirm button.
                                IOSButton(
                                    onClick = { showConfirmDialog = true },
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text("开始恢复")
                                }
                                
                                // Like restore, this only opens a confirmation. onDelete is never
                                // called directly from the screen body.
                                IOSButton(
                                    onClick = { showDeleteConfirmDialog = true },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(containerColor = IOSColors.error)
                                ) {
                                    Text("删除备份")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // The flag is cleared before onRestore runs, so the dialog closes in the same click that
    // starts the restore. Outside-tap dismissal and Cancel only reset the flag and call no
    // callback. The dialog text repeats backup.contacts, not the count from any restored data.
    if (showConfirmDialog) {
        IOSAlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            title = "确认恢复",
            text = "恢复操作会将备份中的 ${backup.contacts} 个联系人添加到您的通讯录。确定要继续吗？",
            confirmButton = {
                IOSButton(
                    onClick = {
                        showConfirmDialog = false
                        onRestore()
                    }
                ) {
                    Text("开始恢复")
                }
            },
            dismissButton = {
                IOSTextButton(
                    onClick = { showConfirmDialog = false }
                ) {
                    Text("取消")
                }
            }
        )
    }

    // 删除确认对话框
    if (showDeleteConfirmDialog) {
        // Mirrors the restore dialog: the flag is cleared first, then onDelete runs once. Nothing
        // here navigates away after deletion; whatever happens next depends on onDelete. Cancel or
        // outside tap leaves the backup untouched.
        IOSAlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = "确认删除",
            text = "确定要删除此备份吗？此操作不可撤销。",
            confirmButton = {
                IOSButton(
                    onClick = {
                        showDeleteConfirmDialog = false
                        onDelete()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = IOSColors.error)
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                IOSTextButton(
                    onClick = { showDeleteConfirmDialog = false }
                ) {
                    Text("取消")
                }
            }
        )
    }
}
