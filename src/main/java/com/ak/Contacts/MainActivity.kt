package com.ak.contacts

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ak.contacts.ui.navigation.AppNavigation
import com.ak.contacts.ui.navigation.Screen

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    // 授予通讯录权限后重新加载联系人
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.all { it }) {
                viewModel.loadContacts()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        listOf(
                            Triple(Screen.Contacts, "联系人", Icons.Default.Contacts),
                            Triple(Screen.Backups, "备份", Icons.Default.CloudUpload),
                            Triple(Screen.Profile, "我的", Icons.Default.AccountCircle)
                        ).forEach { (screen, label, icon) ->
                            NavigationBarItem(
                                selected = currentRoute == screen.route,
                                onClick = { navController.navigate(screen.route) { launchSingleTop = true } },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            ) { padding ->
                Box(modifier = Modifier.padding(padding)) {
                    AppNavigation(navController, viewModel) {
                        permissionLauncher.launch(
                            arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                        )
                    }
                }
            }
        }
    }
}
