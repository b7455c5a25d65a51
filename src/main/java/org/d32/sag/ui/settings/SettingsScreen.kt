/*
 * Renders the settings screen for chat display preferences held by the app container: chat UI
 * scale, emoticon size in dp, and a dark chat theme with a colour preset picker. Each control
 * keeps a Compose state copy that is seeded once from the container. Changes are written back
 * through appSettings or through the container's update methods. The scale slider saves only when
 * a drag ends, while the emoticon controls and the theme switch save on every change. The preset
 * row appears only while the dark theme switch is on, and its selection is read from
 * container.chatThemeId rather than from local state.
 */
package org.d32.sag.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.d32.sag.data.local.AppSettings
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.theme.CHAT_THEME_PRESETS

/**
 * 설정.
 * 대화방 글자 배율, 이모티콘 크기, 다크 테마 + 채팅 테마 프리셋.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(container: AppContainer, onBack: () -> Unit) {
    // These values are remembered without keys, so they are read from the container only on first
    // composition. Changes made elsewhere while this screen is shown are not picked up.
    var darkChatTheme by remember { mutableStateOf(container.appSettings.darkChatTheme) }
    // The stored scale is clamped to 0.7–1.8, the same range as the slider below, so an
    // out-of-range saved value shows as 70% or 180%.
    var chatUiScale by remember { mutableStateOf(container.appSettings.chatUiScale.coerceIn(0.7f, 1.8f)) }
    var emoticonSizeDp by remember { mutableStateOf(container.emoticonSizeDp) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("설정", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("대화 화면 배율", modifier = Modifier.weight(1f))
                // Shows the scale as a rounded percentage. For example, 1.254 times 100 is 125.4,
                // which rounds to 125%.
                Text("${(chatUiScale * 100).roundToInt()}%")
                // Reset sets both the local state and the stored setting at once, because no drag
                // end will follow to save it.
                TextButton(
                    onClick = {
                        chatUiScale = 1f
                        container.appSettings.chatUiScale = 1f
                    },
                ) { Text("기본") }
            }
            // 드래그가 끝났을 때만 저장합니다.
            Slider(
                value = chatUiScale,
                onValueChange = { chatUiScale = it },
                valueRange = 0.70f..1.80f,
                onValueChangeFinished = { container.appSettings.chatUiScale = chatUiScale },
            )
            Text(
                "채팅방의 글자와 화면 크기를 조절합니다. 두 손가락으로도 바꿀 수 있습니다.",
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(20.dp))

            // 대화창 이모티콘 크기 — 80dp ~ 320dp, 130dp를 100%로 표시
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("대화창 이모티콘 크기", modifier = Modifier.weight(1f))
                // The percentage treats 130dp as 100% and uses integer division, which truncates:
                // 195dp gives 150%, 260dp gives 200%, 320dp gives 246% and 80dp gives 61%.
                Text("${emoticonSizeDp}dp (${(emoticonSizeDp * 100 / 130)}%)")
                TextButton(onClick = { emoticonSizeDp = AppSettings.DEFAULT_EMOTICON_SIZE_DP; container.updateEmoticonSizeDp(AppSettings.DEFAULT_EMOTICON_SIZE_DP) }) { Text("기본") }
            }
            // Unlike the scale slider, each drag step is rounded to a whole dp and pushed to the
            // container at once, so the stored size follows the thumb continuously.
            Slider(
                value = emoticonSizeDp.toFloat(),
                onValueChange = { emoticonSizeDp = it.roundToInt(); container.updateEmoticonSizeDp(emoticonSizeDp) },
                valueRange = AppSettings.MIN_EMOTICON_SIZE_DP.toFloat()..AppSettings.MAX_EMOTICON_SIZE_DP.toFloat(),
            )
            // 크기 프리셋 선택지
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A preset is highlighted only when the current size equals its dp exactly, so a
                // slider value such as 200 highlights none of them.
                listOf(130 to "작게 (1배)", 195 to "보통 (1.5배)", 260 to "크게 (2배)", 320 to "최대").forEach { (sizeDp, label) ->
                    val isSelected = emoticonSizeDp == sizeDp
                    // Tapping a chip updates the local copy and the container together, so the
                    // slider thumb and the percentage label jump to the chip's size as well.
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            )
                            .clickable { emoticonSizeDp = sizeDp; container.updateEmoticonSizeDp(sizeDp) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text colour and weight follow the same isSelected flag as the chip
                        // background, so the label and its chip always change together.
                        Text(
                            label,
                            color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "채팅방에 표시되는 이모티콘(스티커)의 크기를 조절합니다. (기본값: 260dp, 2배)",
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(16.dp))

            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("대화 화면 다크 테마")
                    Text("대화 목록·채팅 화면 배경을 아래에서 고른 색상으로 고정합니다. 끄면 기기 기본 테마를 따릅니다.",
                        style = MaterialTheme.typography.bodySmall)
                }
                // The switch saves on every toggle. Turning it off also removes the colour picker
                // below, because of the check that follows.
                Switch(checked = darkChatTheme, onCheckedChange = {
                    darkChatTheme = it
                    container.appSettings.darkChatTheme = it
                })
            }
            // The preset picker is composed only while the dark chat theme is on. Nothing here
            // clears the chosen theme id when the switch is turned off.
            if (darkChatTheme) {
                Spacer(Modifier.height(12.dp))
                Text("테마 색상", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(10.dp))
                // Horizontal scrolling lets the preset row hold more swatches than fit across the
                // screen.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection is compared with container.chatThemeId at composition time instead
                    // of a remembered local copy, unlike the other settings on this screen.
                    CHAT_THEME_PRESETS.forEach { preset ->
                        val isSelected = preset.id == container.chatThemeId
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Each swatch is a 48dp circle filled with the preset's bubbleMine
                            // colour. Tapping it passes the preset id to updateChatThemeId and
                            // changes no local state.
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(preset.bubbleMine)
                                    .clickable { container.updateChatThemeId(preset.id) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // A white check marks the selected swatch; unselected swatches
                                // have no content.
                                if (isSelected) Icon(Icons.Default.Check, "선택됨", tint = Color.White)
                            }
                            Spacer(Modifier.height(4.dp))
                            // The preset's displayName is shown under its swatch in the small
                            // label style.
                            Text(preset.displayName, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
            // Fixed footer text, centred across the full width and muted with the outline colour.
            Text(
                "버전 1.25.35 (171, direct)",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
