/*
 * Shows the sign-up form with English name, email, password and password confirmation, each field
 * two-way bound to RegisterViewModel state from the container's auth repository. The button passes
 * onDone to register, so the screen returns only if the view model calls it. Any check that the
 * two passwords match, and the error text, reach this screen only through errorMessage.
 */
package org.d32.sag.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.d32.sag.di.AppContainer
import org.d32.sag.di.rememberViewModel

/**
 * 회원가입 화면. 가입에 성공하면 onDone으로 이전 화면에 돌아간다.
 */
@Composable
fun RegisterScreen(
    container: AppContainer,
    onDone: () -> Unit,
) {
    val vm = rememberViewModel { RegisterViewModel(container.authRepository) }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The placeholder shows only while the field is empty and is never stored as a value.
            OutlinedTextField(
                value = vm.name,
                onValueChange = { vm.name = it },
                label = { Text("영문 이름") },
                placeholder = { Text("Hong Gildong") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = vm.email,
                onValueChange = { vm.email = it },
                label = { Text("이메일") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Both password fields mask the display only; the view model receives the plain text
            // of each.
            OutlinedTextField(
                value = vm.password,
                onValueChange = { vm.password = it },
                label = { Text("비밀번호") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = vm.passwordConfirm,
                onValueChange = { vm.passwordConfirm = it },
                label = { Text("비밀번호 확인") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while errorMessage is non-null, between the fields and the button.
            vm.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (vm.isLoading) CircularProgressIndicator()
            // The button is disabled while isLoading, so a request in flight cannot be repeated by
            // another tap.
            Button(
                onClick = { vm.register(onDone) },
                enabled = !vm.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("회원가입") }
        }
    }
}
