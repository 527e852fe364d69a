package com.ak.contacts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ak.contacts.MainViewModel
import com.ak.contacts.ui.components.IOSButton
import com.ak.contacts.ui.components.IOSCard
import com.ak.contacts.ui.components.IOSTopBar
import com.ak.contacts.ui.theme.IOSColors

/**
 * 个人资料：当前用户的信息和退出登录按钮
 */
@Composable
fun ProfileScreen(
    mainViewModel: MainViewModel,
    onNavigateToLogin: () -> Unit
) {
    val user = mainViewModel.currentUser

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSColors.background)
    ) {
        IOSTopBar(title = "个人资料")

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            IOSCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    Text(
                        text = user?.username ?: "未登录",
                        style = MaterialTheme.typography.titleLarge,
                        color = IOSColors.onSurface
                    )
                    user?.email?.let {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(text = "邮箱: $it", style = MaterialTheme.typography.bodyMedium, color = IOSColors.gray3)
                    }
                    user?.phoneNumber?.let {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(text = "电话: $it", style = MaterialTheme.typography.bodyMedium, color = IOSColors.gray3)
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            IOSButton(
                onClick = {
                    mainViewModel.logout()
                    onNavigateToLogin()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = IOSColors.error)
            ) {
                Text("退出登录")
            }
        }
    }
}
