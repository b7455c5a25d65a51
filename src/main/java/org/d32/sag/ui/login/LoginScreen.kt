/*
 * Shows the login form: email and password fields, a remember-me row, an error line and a login
 * button, all bound to LoginViewModel state built from the container's auth repository. Every edit
 * writes straight into the view model. The button calls login with onLoginSuccess, so the view
 * model decides whether the screen moves on. The register button only hands control to
 * onNavigateToRegister.
 */
package org.d32.sag.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.d32.sag.di.AppContainer
import org.d32.sag.di.rememberViewModel

/**
 * 이메일/비밀번호 로그인 화면. 회원가입 화면으로 가는 버튼을 함께 둔다.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
) {
    val vm = rememberViewModel { LoginViewModel(container.authRepository) }

    // The Scaffold padding is applied before the fixed 24 dp margin. spacedBy with
    // CenterVertically keeps 12 dp gaps and centres the whole stack vertically.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OutlinedTextField(
                value = vm.email,
                onValueChange = { vm.email = it },
                label = { Text("이메일") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // PasswordVisualTransformation only masks what is displayed; vm.password still holds
            // the plain text.
            OutlinedTextField(
                value = vm.password,
                onValueChange = { vm.password = it },
                label = { Text("비밀번호") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The whole row toggles rememberMe, so a tap on the label works as well as a tap on
            // the box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.rememberMe = !vm.rememberMe },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = vm.rememberMe, onCheckedChange = { vm.rememberMe = it })
                Text("로그인 유지")
            }
            // The error line is present only while errorMessage is non-null.
            vm.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (vm.isLoading) CircularProgressIndicator()
            // The button is disabled while isLoading, so a second tap cannot start another login
            // while one is in flight; the spinner above shows in the same state.
            Button(
                onClick = { vm.login(onLoginSuccess) },
                enabled = !vm.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("로그인") }
            TextButton(onClick = onNavigateToRegister) { Text("회원가입") }
        }
    }
}
