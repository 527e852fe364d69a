/*
 * Wires the app's Compose navigation graph to one shared MainViewModel and starts on the contacts
 * page or the login page depending on the view model's login flag. After a successful
 * authentication it moves the user to the contacts page. Each destination reads view model state
 * directly and gets callbacks that call view model actions and navigate through the shared
 * NavHostController. The backup list and restore pages redirect to login when the user is not
 * logged in, and the restore page needs a backup chosen earlier on the backup list page. The
 * backup dialog flag is held above the NavHost, so the dialog is drawn over the current page while
 * the contacts page is what opens it.
 */
package com.ak.contacts.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.ak.contacts.ContactsState
import com.ak.contacts.MainViewModel
import com.ak.contacts.repository.Resource
import com.ak.contacts.ui.LoginScreen
import com.ak.contacts.ui.ProfileScreen
import com.ak.contacts.ui.RegisterScreen
import com.ak.contacts.ui.backups.BackupListScreen
import com.ak.contacts.ui.contacts.BackupDialog
import com.ak.contacts.ui.contacts.ContactsScreen
import com.ak.contacts.ui.restore.RestoreScreen

@Composable
fun AppNavigation(
    navController: NavHostController,
    viewModel: MainViewModel,
    onRequestPermission: () -> Unit
) {
    // 管理备份对话框显示状态
    var showBackupDialog by remember { mutableStateOf(false) }
    
    // 监听认证状态变化以自动导航
    viewModel.authState.let { authState ->
        LaunchedEffect(authState) {
            // The effect restarts whenever authState changes, and only a Success value triggers
            // navigation.
            if (authState is Resource.Success) {
                navController.navigate(Screen.Contacts.route) {
                    // Removing Login and everything above it, inclusive, means pressing back from
                    // contacts does not return to the login form.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
                // Called only after navigate, once for each Success value this effect sees.
                viewModel.clearAuthState()
            }
        }
    }

    // 根据登录状态确定起始页面
    val startDestination = if (viewModel.isLoggedIn) {
        // This is read on every recomposition of AppNavigation, so the start page follows
        // isLoggedIn each time the graph is built.
        Screen.Contacts.route
    } else {
        Screen.Login.route
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // 登录屏幕
        composable(Screen.Login.route) {
            LoginScreen(
                mainViewModel = viewModel,
                onNavigateToRegister = {
                    navController.navigate(Screen.Register.route)
                }
            )
        }

        // 注册屏幕
        composable(Screen.Register.route) {
            RegisterScreen(
                mainViewModel = viewModel,
                onNavigateToLogin = {
                    navController.navigate(Screen.Login.route) {
                        // Popping Login inclusive before navigating to it leaves a single Login
                        // entry instead of stacking a second one on top of Register.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            )
        }

        // 个人资料屏幕
        composable(Screen.Profile.route) {
            ProfileScreen(
                mainViewModel = viewModel,
                onNavigateToLogin = {
                    navController.navigate(Screen.Login.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            )
        }

        // 联系人屏幕
        composable(Screen.Contacts.route) {
            // With a Unit key this runs once each time the contacts destination enters
            // composition, not on every recomposition.
            LaunchedEffect(Unit) {
                // 请求权限
                onRequestPermission()
            }
            
            val contactsState = viewModel.contactsState
            // For example, Loading gives an empty list with isLoading true and a null error, while
            // Error gives an empty list plus its message.
            val contacts = when (contactsState) {
                is ContactsState.Success -> contactsState.contacts
                else -> emptyList()
            }
            val isLoading = viewModel.contactsState is ContactsState.Loading
            val loadError = if (contactsState is ContactsState.Error) {
                contactsState.message
            } else {
                null
            }

            ContactsScreen(
                contacts = contacts,
                isLoading = isLoading,
                errorMessage = loadError,
                backupResultMessage = viewModel.backupResultMessage,
                onClearBackupResultMessage = { viewModel.clearBackupState() },
                onRefresh = { viewModel.loadContacts() },
                onCreateBackup = {
                    if (viewModel.isLoggedIn) {
                        android.util.Log.d("BackupDialog", "备份按钮点击，即将显示备份对话框")
                        // The flag lives outside the NavHost, and the dialog is drawn at the end
                        // of this function.
                        showBackupDialog = true
                    } else {
                        // No popUpTo is used here, so pressing back from login returns to
                        // contacts.
                        navController.navigate(Screen.Login.route)
                    }
                }
            )
        }
        // 备份列表屏幕
        composable(Screen.Backups.route) {
            // 检查用户是否已登录
            val isLoggedIn = viewModel.isLoggedIn
            
            // 如果未登录，重定向到登录屏幕
            LaunchedEffect(isLoggedIn) {
                // The current flag is checked again inside the effect instead of relying on the
                // captured key.
                if (!viewModel.isLoggedIn) {
                    navController.navigate(Screen.Login.route) {
                        // The guarded page is removed so that pressing back from login cannot
                        // reopen it.
                        popUpTo(Screen.Backups.route) { inclusive = true }
                    }
                }
            }
            
            // A null backupsState is shown as Loading.
            BackupListScreen(
                backups = viewModel.backupsState ?: Resource.Loading(),
                onRefresh = { viewModel.loadBackups() },
                onBackupClick = { backup ->
                    viewModel.selectBackup(backup)
                    navController.navigate(Screen.Restore.route)
                }
            )        }
        
        // 恢复备份屏幕
        composable(Screen.Restore.route) {
            // 检查用户是否已登录
            val isLoggedIn = viewModel.isLoggedIn
            
            // 如果未登录，重定向到登录屏幕
            LaunchedEffect(isLoggedIn) {
                if (!viewModel.isLoggedIn) {
                    navController.navigate(Screen.Login.route) {
                        popUpTo(Screen.Restore.route) { inclusive = true }
                    }
                } else if (viewModel.selectedBackup == null) {
                    // With no selected backup there is nothing to restore, so the page leaves
                    // itself.
                    navController.popBackStack()
                }
            }
            
            val selectedBackup = viewModel.selectedBackup
            
            // Nothing is drawn while selectedBackup is null, for example between entering the page
            // and the effect popping it.
            if (selectedBackup != null) {
                RestoreScreen(
                    backup = selectedBackup,
                    restoreState = viewModel.restoreState,
                    onRestore = { viewModel.restoreBackup(selectedBackup) },
                    onBackClick = { 
                        viewModel.clearSelectedBackup()
                        navController.popBackStack()
                    },
                    onDelete = {
                        viewModel.deleteBackup(selectedBackup)
                        viewModel.clearSelectedBackup()
                        navController.popBackStack()
                    }
                )
            }
        }
    }
    
    // 备份对话框（无论在哪个页面都可以显示）
    if (showBackupDialog) {
        android.util.Log.d("BackupDialog", "备份对话框显示")
        // onConfirm closes the dialog right after calling createBackup, without waiting for the
        // result. The contacts screen reports the outcome through backupResultMessage.
        BackupDialog(
            onDismiss = {
                android.util.Log.d("BackupDialog", "备份对话框取消")
                showBackupDialog = false
            },
            onConfirm = { backupName, description ->
                android.util.Log.d("BackupDialog", "备份对话框确认，名称: $backupName, 描述: $description")
                viewModel.createBackup(backupName, description)
                android.util.Log.d("BackupDialog", "已调用createBackup，即将关闭对话框")
                showBackupDialog = false
                
                // 不进行导航，让用户保持在当前页面
                android.util.Log.d("BackupDialog", "备份操作已启动，保持在当前页面")
            }
        )
    }
}
