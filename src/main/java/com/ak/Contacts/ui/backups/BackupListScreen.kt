/*
 * Shows a list of backup records held in a Resource wrapper, and the wrapper's state decides the
 * layout. While loading it shows a top progress bar over any cached rows, or a centered spinner.
 * On success it shows the rows or an empty-list message, and on failure it shows error text.
 * BackupListScreen keeps no state of its own: the caller supplies the Resource and receives
 * refresh taps through onRefresh and row taps through onBackupClick. Each row is drawn by
 * BackupItem as a clickable card with the name, formatted time, contact count and an optional
 * description.
 */
package com.ak.contacts.ui.backups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.repository.Resource
import com.ak.contacts.ui.components.IOSCard
import com.ak.contacts.ui.components.IOSProgressIndicator
import com.ak.contacts.ui.components.IOSTopBar
import com.ak.contacts.ui.theme.IOSColors
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Stateless: what it shows depends only on the backups value passed in, so the caller must pass a
 * new Resource to move between loading, success and error.
 */
@Composable
fun BackupListScreen(
    backups: Resource<List<BackupInfo>>,
    onRefresh: () -> Unit,
    onBackupClick: (BackupInfo) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSColors.background)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            IOSTopBar(
                title = "备份列表",
                actions = {
                    IconButton(onClick = onRefresh) {
                        // The refresh icon is the only refresh control here, and it simply
                        // forwards the tap to the caller's onRefresh.
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "刷新",
                            tint = IOSColors.onSurface
                        )
                    }
                }
            )
            
            // 顶部加载指示器
            if (backups is Resource.Loading) {
                // This thin bar is drawn above the content box for every Loading state, so it also
                // shows when cached rows are visible below. The user sees that a reload is running
                // without the list disappearing.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = IOSColors.primary,
                    trackColor = Color.Transparent
                )
            }
            
            // 主要内容
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Exactly one branch fills the padded content box. Loading and Success read
                // backups.data, while Error reads only backups.message.
                when (backups) {
                    is Resource.Loading -> {
                        // A Loading value can still carry earlier data. A non-empty list is shown
                        // as rows, while an empty list or null data both fall back to a centered
                        // spinner. For example, data holding 3 backups gives three cards under the
                        // top bar, and emptyList() gives the spinner. The elvis branch runs only
                        // when data is null, because the let block returns Unit otherwise.
                        backups.data?.let { list ->
                            if (list.isNotEmpty()) {
                                // 显示缓存数据
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(vertical = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // No key is given to items, so rows are tracked by position.
                                    // If the list is reordered between recompositions, per-item
                                    // state follows the index, not the backup.
                                    items(list) { backup ->
                                        BackupItem(
                                            backup = backup,
                                            onClick = { onBackupClick(backup) }
                                        )
                                    }
                                }
                            } else {
                                // 加载中显示
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // With nothing cached, this spinner is the only content, in
                                    // addition to the top bar.
                                    IOSProgressIndicator()
                                }
                            }
                        } ?: Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            IOSProgressIndicator()
                        }
                    }
                    is Resource.Success -> {
                        // Null data and an empty list on Success both give the same empty-list
                        // message, so the caller does not have to tell the two apart.
                        backups.data?.let { list ->
                            if (list.isNotEmpty()) {
                                // 显示备份列表
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(vertical = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    items(list) { backup ->
                                        BackupItem(
                                            backup = backup,
                                            onClick = { onBackupClick(backup) }
                                        )
                                    }
                                }
                            } else {
                                // 显示空列表
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Same text and style as the null-data branch below, so both
                                    // empty cases look the same.
                                    Text(
                                        text = "没有可用的备份",
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = IOSColors.gray3
                                    )
                                }
                            }
                        } ?: Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "没有可用的备份",
                                style = MaterialTheme.typography.bodyLarge,
                                color = IOSColors.gray3
                            )
                        }
                    }
                    is Resource.Error -> {
                        // 显示错误
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the message from the Error value when one is present, and
                            // otherwise the fixed fallback text. Cached data is not shown in this
                            // state.
                            Text(
                                text = backups.message ?: "获取备份列表失败",
                                style = MaterialTheme.typography.bodyLarge,
                                color = IOSColors.error
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The clickable modifier is on the card itself, so a tap anywhere in the card calls onClick.
 */
@Composable
fun BackupItem(
    backup: BackupInfo,
    onClick: () -> Unit
) {
    // A fresh formatter is built on every recomposition because it is not remembered. The pattern
    // gives 24-hour time with seconds, in the device's default locale. DateFormat.format accepts a
    // Date or a millisecond Number and throws IllegalArgumentException for other objects.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    IOSCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = backup.backupName,
                style = MaterialTheme.typography.titleMedium,
                color = IOSColors.onSurface
            )
            
            Spacer(modifier = Modifier.height(4.dp))
            
            Text(
                text = "备份时间: ${dateFormat.format(backup.backupTime)}",
                style = MaterialTheme.typography.bodyMedium,
                color = IOSColors.gray3
            )
            
            Spacer(modifier = Modifier.height(4.dp))
            
            // The count is inserted into the string through its toString, with no unit or
            // pluralization.
            Text(
                text = "联系人数量: ${backup.contacts}",
                style = MaterialTheme.typography.bodyMedium,
                color = IOSColors.gray3
            )
            
            // The description line appears only when the description is non-null and not blank, so
            // whitespace-only text is skipped too.
            backup.description?.let {
                if (it.isNotBlank()) {
                    // The spacer is inside the check so that no extra gap is left when the
                    // description is omitted.
                    Spacer(modifier = Modifier.height(4.dp))
                    // Long descriptions are cut to two lines ending in an ellipsis, which keeps
                    // card heights bounded.
                    Text(
                        text = "描述: $it",
                        style = MaterialTheme.typography.bodySmall,
                        color = IOSColors.gray2,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
