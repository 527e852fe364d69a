package com.ak.contacts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ak.contacts.MainViewModel
import com.ak.contacts.repository.Resource
import com.ak.contacts.ui.components.IOSButton
import com.ak.contacts.ui.components.IOSProgressIndicator
import com.ak.contacts.ui.components.IOSTextButton
import com.ak.contacts.ui.components.IOSTopBar
import com.ak.contacts.ui.theme.IOSColors

/**
 * 登录：用户名和密码交给 MainViewModel.login，成功后由 AppNavigation 转到联系人页面
 */
@Composable
fun LoginScreen(
    mainViewModel: MainViewModel,
    onNavigateToRegister: () -> Unit
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    AuthForm(
        title = "登录",
        mainViewModel = mainViewModel,
        submitLabel = "登录",
        onSubmit = { mainViewModel.login(username, password) },
        switchLabel = "没有账号？去注册",
        onSwitch = onNavigateToRegister
    ) {
        AuthField(value = username, onValueChange = { username = it }, label = "用户名")
        AuthField(value = password, onValueChange = { password = it }, label = "密码", isPassword = true)
    }
}

/**
 * 注册：用户名、密码、邮箱和可选的手机号交给 MainViewModel.register
 */
@Composable
fun RegisterScreen(
    mainViewModel: MainViewModel,
    onNavigateToLogin: () -> Unit
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }

    AuthForm(
        title = "注册",
        mainViewModel = mainViewModel,
        submitLabel = "注册",
        onSubmit = { mainViewModel.register(username, password, email, phoneNumber.ifBlank { null }) },
        switchLabel = "已有账号？去登录",
        onSwitch = onNavigateToLogin
    ) {
        AuthField(value = username, onValueChange = { username = it }, label = "用户名")
        AuthField(value = password, onValueChange = { password = it }, label = "密码", isPassword = true)
        AuthField(value = email, onValueChange = { email = it }, label = "邮箱")
        AuthField(value = phoneNumber, onValueChange = { phoneNumber = it }, label = "手机号（可选）")
    }
}

/**
 * 登录和注册共用的表单：输入框、authState 的加载和错误、提交按钮和切换链接
 */
@Composable
private fun AuthForm(
    title: String,
    mainViewModel: MainViewModel,
    submitLabel: String,
    onSubmit: () -> Unit,
    switchLabel: String,
    onSwitch: () -> Unit,
    fields: @Composable () -> Unit
) {
    val authState = mainViewModel.authState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSColors.background)
    ) {
        IOSTopBar(title = title)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            fields()

            if (authState is Resource.Error) {
                Text(text = authState.message ?: "", color = IOSColors.error)
            }

            if (authState is Resource.Loading) {
                IOSProgressIndicator()
            } else {
                IOSButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) {
                    Text(submitLabel)
                }
            }

            // 切换页面时清除上一个页面的错误
            IOSTextButton(
                onClick = {
                    mainViewModel.clearAuthState()
                    onSwitch()
                }
            ) {
                Text(switchLabel)
            }
        }
    }
}

@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
