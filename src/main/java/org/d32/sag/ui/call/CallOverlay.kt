/*
 * Draws a full-screen call UI from the call manager's current state and gives callers a
 * permission-aware way to start outgoing calls. CallOverlay reads callManager.state. For any
 * non-Idle state it shows CallScreen, whose buttons forward straight to CallManager methods. While
 * Idle it can show a pending error message as a toast and consume it after three seconds.
 * Accepting or placing a call first checks microphone permission (and BLUETOOTH_CONNECT on Android
 * 12+). CallScreen also ties side effects to the state: a proximity wake lock while InCall and a
 * looping vibration while Incoming, both undone when the state changes or the screen leaves
 * composition.
 */
package org.d32.sag.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.d32.sag.call.CallManager
import org.d32.sag.call.CallState
import org.d32.sag.di.AppContainer

/**
 * Top-level host that switches between the call screen and the idle error toast. It recomposes
 * whenever the CallManager fields it reads are observable state.
 */
@Composable
fun CallOverlay(container: AppContainer) {
    val callManager = container.callManager
    val state = callManager.state
    val context = LocalContext.current

    // Only RECORD_AUDIO decides the outcome, so a denied BLUETOOTH_CONNECT still accepts the call.
    // Denying the microphone rejects the incoming call instead of leaving it ringing.
    val callPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) {
            callManager.acceptCall()
        } else {
            callManager.rejectCall()
        }
    }

    if (state !is CallState.Idle) {
        CallScreen(
            state = state,
            onAccept = {
                if (hasCallPermissions(context)) {
                    callManager.acceptCall()
                } else {
                    // The call is not accepted here; acceptCall or rejectCall runs later in the
                    // launcher's result callback above.
                    callPermissionLauncher.launch(requiredCallPermissions())
                }
            },
            onReject = { callManager.rejectCall() },
            onCancel = { callManager.cancelCall() },
            onEnd = { callManager.endCall() },
            onToggleMute = { callManager.toggleMute() },
            onToggleSpeaker = { callManager.toggleSpeaker() },
            isMuted = callManager.isMuted,
            isSpeakerOn = callManager.isSpeakerOn,
        )
    } else {
        // Errors are only surfaced while no call screen is showing, so an error raised during a
        // call waits until the state returns to Idle.
        val error = callManager.errorEvent
        if (error != null) {
            // Keyed on the message, so a different message restarts the countdown. Clearing is
            // left to consumeError after 3000 ms.
            LaunchedEffect(error) {
                delay(3000)
                callManager.consumeError()
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 48.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.85f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = error,
                        color = Color.White,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * 발신 진입점(음성 버튼)에서 사용할 콜백. 권한이 이미 있으면 즉시 startCall,
 * 없으면 시스템 권한 팝업을 띄우고 허용 시 콜백 실행. 거절 시 조용히 무시.
 */
@Composable
fun rememberStartCallAction(
    callManager: org.d32.sag.call.CallManager,
): (peerId: Int, peerName: String) -> Unit {
    // Captured by the remembered lambda below to check permissions at click time.
    val context = LocalContext.current
    // 권한 팝업 결과를 기다리는 발신 대상
    var pending by remember { androidx.compose.runtime.mutableStateOf<Pair<Int, String>?>(null) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val target = pending
        pending = null
        if (granted[Manifest.permission.RECORD_AUDIO] == true && target != null) {
            callManager.startCall(target.first, target.second)
        }
    }

    // Remembered without keys, so callers get the same function instance across recompositions and
    // can pass it to children without causing extra recomposition.
    return remember<(Int, String) -> Unit> {
        { peerId, peerName ->
            if (hasCallPermissions(context)) {
                callManager.startCall(peerId, peerName)
            } else {
                // Stored before launching because the result arrives asynchronously. The callback
                // then reads this pair to know whom to call.
                pending = peerId to peerName
                launcher.launch(requiredCallPermissions())
            }
        }
    }
}

/**
 * BLUETOOTH_CONNECT became a runtime permission on API 31 (S), so it is only requested there and
 * above.
 */
private fun requiredCallPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }

/**
 * True only if every required permission is granted. For example, on API 31 with the microphone
 * allowed but BLUETOOTH_CONNECT denied, this returns false and the system prompt is shown.
 */
private fun hasCallPermissions(context: Context): Boolean =
    requiredCallPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * The deprecated constant is aliased once so the deprecation suppression does not have to repeat
 * at each use.
 */
@Suppress("DEPRECATION")
private const val PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK

@Composable
private fun ProximityScreenOff(active: Boolean) {
    val context = LocalContext.current
    // Keyed on active. When it flips to false, the previous effect's onDispose releases the lock
    // and this run installs a no-op disposer.
    DisposableEffect(active) {
        if (!active) return@DisposableEffect onDispose {}
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The lock is only created when the device reports support for this level. Any exception
        // from newWakeLock becomes null, so the screen works without it.
        val wakeLock = if (
            powerManager?.isWakeLockLevelSupported(PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true
        ) {
            runCatching {
                powerManager.newWakeLock(
                    PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "org.d32.sag:call-proximity",
                )
            }.getOrNull()
        } else {
            null
        }
        // Acquired with a 10 × 60 × 1000 = 600,000 ms timeout, so the lock lapses after ten
        // minutes even if dispose never runs. Acquire failures are swallowed.
        runCatching { wakeLock?.acquire(10 * 60 * 1000L) }
        onDispose { wakeLock?.release() }
    }
}

@Composable
private fun IncomingCallVibration(active: Boolean) {
    val context = LocalContext.current
    // Same on/off pattern as the proximity lock: vibration starts when active becomes true and is
    // cancelled on dispose.
    DisposableEffect(active) {
        if (!active) return@DisposableEffect onDispose {}

        // VibratorManager exists from API 31. Older versions use the deprecated VIBRATOR_SERVICE
        // lookup.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

        runCatching {
            if (vibrator?.hasVibrator() == true) {
                // Waveform of 0 ms delay, 1000 ms on, 1000 ms off. Repeat index 0 loops from the
                // start until cancel is called in onDispose.
                val pattern = longArrayOf(0L, 1_000L, 1_000L)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            }
        }

        onDispose { vibrator?.cancel() }
    }
}

@Composable
private fun CallScreen(
    state: CallState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCancel: () -> Unit,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    isMuted: Boolean,
    isSpeakerOn: Boolean,
) {
    // Idle yields an empty name only for exhaustiveness; CallOverlay never passes Idle.
    val peerName = when (state) {
        is CallState.Incoming -> state.peerName
        is CallState.Outgoing -> state.peerName
        is CallState.Connecting -> state.peerName
        is CallState.InCall -> state.peerName
        CallState.Idle -> ""
    }
    val statusText = when (state) {
        is CallState.Incoming -> "전화가 왔습니다"
        is CallState.Outgoing -> "전화 거는 중..."
        is CallState.Connecting -> "연결 중..."
        is CallState.InCall -> callDurationText(state.startedAtMillis)
        CallState.Idle -> ""
    }

    // Called unconditionally so each effect can clean up through its own key change rather than by
    // leaving composition.
    ProximityScreenOff(active = state is CallState.InCall)
    IncomingCallVibration(active = state is CallState.Incoming)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CallGradient),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(72.dp))

            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // Avatar shows the first character of the name, or "?" when the name is empty.
                Text(
                    text = peerName.take(1).ifEmpty { "?" },
                    color = Color.White,
                    fontSize = 36.sp,
                )
            }

            Spacer(Modifier.height(20.dp))

            Text(text = peerName, color = Color.White, fontSize = 24.sp)

            Spacer(Modifier.height(8.dp))

            Text(text = statusText, color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp)

            // Weighted spacer pushes the button row to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // Button sets per state: Incoming has reject and accept, Outgoing has cancel,
            // Connecting has end, and InCall has mute, end and speaker.
            when (state) {
                is CallState.Incoming -> {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        CallActionButton(
                            emoji = "📵",
                            label = "거절",
                            color = Color(0xFFE5484D),
                            onClick = onReject,
                        )
                        CallActionButton(
                            emoji = "📞",
                            label = "수락",
                            color = Color(0xFF34D399),
                            onClick = onAccept,
                        )
                    }
                }

                is CallState.Outgoing -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CallActionButton(
                            emoji = "📵",
                            label = "취소",
                            color = Color(0xFFE5484D),
                            onClick = onCancel,
                        )
                    }
                }

                is CallState.Connecting -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CallActionButton(
                            emoji = "📵",
                            label = "종료",
                            color = Color(0xFFE5484D),
                            onClick = onEnd,
                        )
                    }
                }

                is CallState.InCall -> {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Icon, label and color all follow isMuted, so the button shows the
                        // current mute state rather than the action.
                        CallActionButton(
                            emoji = if (isMuted) "🔇" else "🎤",
                            label = if (isMuted) "음소거됨" else "음소거",
                            color = if (isMuted) Color(0xFFE5484D) else Color.White.copy(alpha = 0.2f),
                            onClick = onToggleMute,
                        )
                        CallActionButton(
                            emoji = "📵",
                            label = "종료",
                            color = Color(0xFFE5484D),
                            onClick = onEnd,
                        )
                        // Only the icon and color change with isSpeakerOn; the label stays fixed.
                        CallActionButton(
                            emoji = if (isSpeakerOn) "🔊" else "🔈",
                            label = "스피커",
                            color = if (isSpeakerOn) Color(0xFF34D399) else Color.White.copy(alpha = 0.2f),
                            onClick = onToggleSpeaker,
                        )
                    }
                }

                CallState.Idle -> Unit
            }
        }
    }
}

/**
 * Circular 64 dp tappable button with a caption below it. Only the circle is clickable, not the
 * caption.
 */
@Composable
private fun CallActionButton(
    emoji: String,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = emoji, fontSize = 28.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
    }
}

/**
 * Returns elapsed call time as mm:ss, and keeps it current by ticking inside the caller's
 * composition.
 */
@Composable
private fun callDurationText(startedAtMillis: Long): String {
    // Seeded with the real elapsed time so the first frame is correct before the ticker runs. A
    // start time in the future is clamped to 0.
    var elapsedSeconds by remember(startedAtMillis) {
        mutableStateOf(((System.currentTimeMillis() - startedAtMillis) / 1000).coerceAtLeast(0L))
    }

    // Restarted when startedAtMillis changes and cancelled when the caller leaves composition. The
    // infinite loop ends only through that cancellation.
    LaunchedEffect(startedAtMillis) {
        while (true) {
            elapsedSeconds = ((System.currentTimeMillis() - startedAtMillis) / 1000).coerceAtLeast(0L)
            delay(1000L)
        }
    }

    // Minutes are not wrapped into hours. For example, 125 s gives "02:05" and 3700 s gives
    // "61:40".
    val minutes = elapsedSeconds / 60
    val seconds = elapsedSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Top-to-bottom two-color gradient used as the full-screen background of CallScreen.
 */
private val CallGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF160B23), Color(0xFF3D1F6E)),
)
