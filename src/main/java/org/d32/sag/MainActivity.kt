/*
 * Builds the app's single Compose tree: a themed, full-size Box that supplies the chosen chat
 * palette and stacks a navigation graph under a call overlay. The graph starts at a splash screen.
 * The splash validates the session, picks a startup variant from the Korea-time hour (outside
 * morning hours, from a market-status lookup), then routes either through a startup route or
 * straight to conversations or login. Before routing, it compares a remote version code with
 * BuildConfig; when the remote one is newer, navigation waits in a dialog until the user answers.
 * Accepting queues an APK download whose completion broadcast runs a package-name and certificate
 * check before the system installer opens.
 */
package org.d32.sag

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import java.time.ZoneId
import kotlinx.coroutines.launch
import org.d32.sag.data.api.MarketIndexClient
import org.d32.sag.data.api.UpdateClient
import org.d32.sag.di.AppContainer
import org.d32.sag.ui.board.ChatBoardScreen
import org.d32.sag.ui.board.ChatBoardWriteScreen
import org.d32.sag.ui.call.CallOverlay
import org.d32.sag.ui.chat.ChatScreen
import org.d32.sag.ui.common.fetchWeather
import org.d32.sag.ui.photoalbum.PhotoAlbumScreen
import org.d32.sag.ui.theme.LocalChatColors
import org.d32.sag.ui.theme.SagMessengerTheme
import org.d32.sag.ui.theme.chatColorsFor

/**
 * The launcher activity: one NavHost from the splash to every screen, with the call overlay
 * drawn above it.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as SagApp).container
        // Launched on the lifecycle scope before setContent, so it runs alongside composition and
        // is cancelled when the activity is destroyed.
        lifecycleScope.launch { logLocation(container) }
        setContent {
            SagMessengerTheme {
                // The chosen chat palette, provided once for every screen that reads the chat colours.
                CompositionLocalProvider(LocalChatColors provides chatColorsFor(container.chatThemeId)) {
                    // Box draws its children in order, so the overlay sits above whichever
                    // destination the nav host is showing.
                    Box(modifier = Modifier.fillMaxSize()) {
                        SagNavHost(container)
                        CallOverlay(container)
                    }
                }
            }
        }
    }
}

@Composable
private fun SagNavHost(container: AppContainer) {
    // The same controller survives recomposition, and every route lambda below captures this one
    // instance.
    val navController = rememberNavController()
    // Arguments listed through this helper are Int-typed, so getInt works on their path segment;
    // any argument not listed stays a String.
    val intArg = { name: String -> navArgument(name) { type = NavType.IntType } }
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") { SplashScreen(navController, container) }
        composable("startup/{variant}/{dest}") { StartupRoute(navController)(this, it) }
        composable("login") { LoginRoute(container, navController)(this, it) }
        composable("register") { RegisterDestination(container, navController)(this, it) }
        composable("conversations") { ConversationsDestination(container, navController)(this, it) }
        composable("newChat") { NewChatDestination(container, navController)(this, it) }
        composable("settings") { SettingsDestination(container, navController)(this, it) }
        composable("myCalendar") { MyCalendarRoute(container, navController)(this, it) }
        // A missing or unparsable id falls back to 0. The name is decoded for display and
        // re-encoded before it goes into the next route. For example, a name containing a slash
        // would otherwise add a path segment and fail to match the pattern.
        composable("chat/{otherUserId}/{otherUserName}", listOf(intArg("otherUserId"))) { entry ->
            val peerId = entry.arguments?.getInt("otherUserId") ?: 0
            val peerName = Uri.decode(entry.arguments?.getString("otherUserName") ?: "")
            val encodedName = Uri.encode(peerName)
            ChatScreen(
                container, peerId, peerName,
                onBack = { navController.popBackStack() },
                onOpenCalendar = { navController.navigate("chatCalendar/$peerId/$encodedName") },
                onOpenBoard = { navController.navigate("chatBoard/$peerId/$encodedName") },
                onOpenAlbum = { navController.navigate("photoAlbum/$peerId/$encodedName") }
            )
        }
        // This route names its arguments userId and userName, so whoever builds it must use the
        // same order as onOpenCalendar above: id first, encoded name second.
        composable("chatCalendar/{userId}/{userName}", listOf(intArg("userId"))) { ChatCalendarRoute(container, navController)(this, it) }
        // The name is decoded for the header only. The write route gets just the peer id, and the
        // detail route gets just the post id.
        composable("chatBoard/{peerId}/{peerName}", listOf(intArg("peerId"))) { entry ->
            val peerId = entry.arguments?.getInt("peerId") ?: 0
            ChatBoardScreen(
                container, peerId, Uri.decode(entry.arguments?.getString("peerName") ?: ""),
                onBack = { navController.popBackStack() },
                onOpenPost = { postId -> navController.navigate("chatBoardDetail/$postId") },
                onWritePost = { navController.navigate("chatBoardWrite/$peerId") }
            )
        }
        // Both a cancel and a successful post pop one entry, returning to the board that pushed
        // this route.
        composable("chatBoardWrite/{peerId}", listOf(intArg("peerId"))) { entry ->
            ChatBoardWriteScreen(
                container, peerId = entry.arguments?.getInt("peerId") ?: 0,
                onBack = { navController.popBackStack() },
                onPosted = { navController.popBackStack() }
            )
        }
        // Detail and edit share the postId Int argument shape, so a post id taken from either
        // route means the same thing.
        composable("chatBoardDetail/{postId}", listOf(intArg("postId"))) { ChatBoardDetailRoute(container, navController)(this, it) }
        composable("chatBoardEdit/{postId}", listOf(intArg("postId"))) { ChatBoardWriteRoute(container, navController)(this, it) }
        composable("photoAlbum/{peerId}/{peerName}", listOf(intArg("peerId"))) { entry ->
            PhotoAlbumScreen(
                container, entry.arguments?.getInt("peerId") ?: 0,
                Uri.decode(entry.arguments?.getString("peerName") ?: ""),
                onBack = { navController.popBackStack() }
            )
        }
    }
}

// Top-level so the startup animation only runs once per process.
private var startupScreenShownThisProcess = false

/**
 * Both the startup variant and the splash gradient read the hour in this zone, not the device
 * zone, so a phone set to another zone still gets Korea-time choices.
 */
private val KST_ZONE: ZoneId = ZoneId.of("Asia/Seoul")

// Splash background gradient, chosen by the hour of day (KST).
private fun splashGradient(hour: Int): Brush {
    // Branches are tested top down. For example, hour 7 gives the first list, 21 the fourth, and
    // 22 through 4 fall to the night list. The first and fourth lists hold the same colours.
    val colors = when {
        hour in 5..7 -> listOf(Color(0xFF1B1240), Color(0xFF3A2280), Color(0xFF6D3DE8)) // dawn
        hour in 8..16 -> listOf(Color(0xFF4A2F9E), Color(0xFF6D3DE8), Color(0xFFA07CFF)) // day
        hour in 17..19 -> listOf(Color(0xFF2E1B6B), Color(0xFF6D3DE8), Color(0xFF8B5CF6)) // evening
        hour in 20..21 -> listOf(Color(0xFF1B1240), Color(0xFF3A2280), Color(0xFF6D3DE8)) // late evening
        else -> listOf(Color(0xFF0B0620), Color(0xFF1B1240), Color(0xFF2A1B5C)) // night
    }
    // No start or end is given, so the gradient spans the full height of the Box it fills.
    return Brush.verticalGradient(colors)
}

@Composable
fun SplashScreen(navController: NavHostController, container: AppContainer) {
    // Update state — when non-null, a dialog is shown over the splash instead of
    // immediately navigating away. "proceed" carries the navigation decided in the
    // LaunchedEffect body below, so the dialog's buttons still route correctly.
    var updateInfo by remember { mutableStateOf<org.d32.sag.data.api.VersionInfo?>(null) }
    // Holds the navigation lambda built inside the effect, so the dialog callbacks, which live
    // outside that coroutine, can still run it.
    var proceed by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Keyed on Unit, so the effect runs once while the splash stays composed. Leaving the
    // destination cancels it, together with the weather job launched as its child.
    LaunchedEffect(Unit) {
        // Fetch the weather in parallel with session validation; it is awaited briefly
        // before navigating.
        val weatherJob = launch { fetchWeather() }

        // This suspends, so the variant lookup and the update check below start only after it
        // returns.
        val loggedIn = container.authRepository.validateSession()
        val destination = if (loggedIn) "conversations" else "login"

        // Startup variant by KST hour: "morning" 05:00–08:59, "kospi" 09:00–11:59,
        // otherwise "sp500" while the S&P 500 reports marketStatus OPEN, else "ambient".
        val hour = java.time.LocalTime.now(KST_ZONE).hour
        // For example, hour 10 yields "kospi" with no network call, while hour 14 asks the market
        // endpoint and gets "sp500" only on an exact "OPEN" status.
        val variant = when {
            hour in 5..8 -> "morning"
            hour in 9..11 -> "kospi"
            else -> {
                // An exception, a missing body or an empty list all count as closed, so a failed
                // lookup ends in "ambient".
                val usMarketOpen = runCatching {
                    MarketIndexClient.api.worldIndex(".INX").body()?.datas?.firstOrNull()?.marketStatus == "OPEN"
                }.getOrDefault(false)
                if (usMarketOpen) "sp500" else "ambient"
            }
        }

        // One lambda serves both the direct path and the dialog buttons. The first call in a
        // process goes through startup/variant/destination, e.g. startup/kospi/login; later calls
        // go straight to the destination. Popping splash inclusively keeps Back from returning to
        // it.
        val navigateOn: () -> Unit = {
            if (!startupScreenShownThisProcess) {
                startupScreenShownThisProcess = true
                navController.navigate("startup/$variant/$destination") {
                    popUpTo("splash") { inclusive = true }
                }
            } else {
                navController.navigate(destination) {
                    popUpTo("splash") { inclusive = true }
                }
            }
        }

        // Check for a newer published version before proceeding; on failure just proceed
        // as if up to date. The user can always dismiss the dialog.
        val update = runCatching { UpdateClient.api.latestVersion().body() }.getOrNull()
        // A failed request or null body leaves update null, so startup continues as if no newer
        // version existed.
        if (update != null && update.versionCode > BuildConfig.VERSION_CODE) {
            updateInfo = update
            // Returning here skips the weather wait; the dialog's handlers call proceed later.
            proceed = navigateOn
            return@LaunchedEffect
        }
        // No update — wait up to 2.5s for the weather fetch started above, then navigate.
        kotlinx.coroutines.withTimeoutOrNull(2500) { weatherJob.join() }
        // Reached when the weather job finishes or after 2500 ms. The timeout only stops waiting
        // on the job; the fetch itself keeps running.
        navigateOn()
    }

    // Picked once at first composition rather than per frame.
    val splashHour = remember { java.time.LocalTime.now(KST_ZONE).hour }
    // This hour is read apart from the one in the effect, so the two can differ if the splash
    // spans an hour boundary. The gradient's dawn range also ends at 7, while the morning variant
    // runs to 8.
    val gradient = remember { splashGradient(splashHour) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "불러오는 중...",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
    }
    // Shown only while updateInfo is set. proceed is assigned in the same step, so each of the
    // three exits clears the dialog and continues navigation. Because the download call is wrapped
    // in runCatching, a failure there does not block the app.
    updateInfo?.let { info ->
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { updateInfo = null; proceed?.invoke() },
            title = { Text("업데이트 있어요") },
            text = { Text("새 버전(${info.versionName})이 나왔어요. 지금 업데이트하시겠어요?") },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { downloadAndInstallApk(context, "${UpdateClient.BASE_URL}download/sag-messenger.apk", info.versionName) }
                    updateInfo = null
                    proceed?.invoke()
                }) { Text("지금 업데이트") }
            },
            dismissButton = { TextButton(onClick = { updateInfo = null; proceed?.invoke() }) { Text("나중에") } }
        )
    }
}

/**
 * The download destination, the pre-download delete and the install lookup all use this name, so
 * they find the same file only while they share it.
 */
private const val UPDATE_APK_FILENAME = "sag-messenger.apk"

// Background APK download via the system DownloadManager; a one-shot BroadcastReceiver
// filtered to this download's ID then launches the install step.
private fun downloadAndInstallApk(context: android.content.Context, apkUrl: String, versionName: String) {
    // The request is handed to the system download service, so the transfer does not depend on
    // this screen staying open.
    val dm = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
    // An earlier archive under the same name would make DownloadManager save under a new name,
    // and the install step would then open the old file.
    context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)?.let { java.io.File(it, UPDATE_APK_FILENAME).delete() }
    val request = android.app.DownloadManager.Request(android.net.Uri.parse(apkUrl))
        .setTitle("SAG 메신저 업데이트")
        .setDescription("버전 $versionName 다운로드 중")
        .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, android.os.Environment.DIRECTORY_DOWNLOADS, UPDATE_APK_FILENAME)
        .setMimeType("application/vnd.android.package-archive")
    // The returned id is what the receiver below compares against.
    val downloadId = dm.enqueue(request)
    android.widget.Toast.makeText(context, "업데이트 다운로드를 시작합니다", android.widget.Toast.LENGTH_SHORT).show()
    // The receiver captures downloadId from this call, so each update request gets its own
    // listener.
    val receiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
            // Completion broadcasts for other downloads carry other ids and are ignored; -1 stands
            // for a missing extra.
            if (intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
            // Unregistering on the first matching broadcast makes the listener one-shot.
            // runCatching absorbs the exception thrown if it is already unregistered.
            runCatching { ctx.unregisterReceiver(this) }
            promptInstallApk(ctx)
        }
    }
    // The receiver is registered on the caller's context and marked not exported, so other apps
    // cannot deliver to it, while the system's completion broadcast still arrives.
    androidx.core.content.ContextCompat.registerReceiver(
        context,
        receiver,
        android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
        androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
    )
}

/**
 * The checks run in order: the file exists, then the signer matches, then the install permission
 * is granted. Each failure shows a toast and returns before the installer is opened.
 */
private fun promptInstallApk(context: android.content.Context) {
    val file = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
        ?.let { java.io.File(it, UPDATE_APK_FILENAME) }
    if (file == null || !file.exists()) {
        android.widget.Toast.makeText(context, "업데이트 파일을 찾을 수 없습니다.", android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    // A mismatched archive is deleted, so a later attempt downloads again instead of reusing it.
    if (!isSignedLikeInstalledApp(context, file)) {
        runCatching { file.delete() }
        android.widget.Toast.makeText(context, "업데이트 파일을 확인할 수 없습니다.", android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    // Without the grant, the user is sent to the app's unknown-sources settings page and this call
    // ends without starting the install.
    if (!context.packageManager.canRequestPackageInstalls()) {
        android.widget.Toast.makeText(context, "설치를 위해 '알 수 없는 앱 설치'를 허용해주세요.", android.widget.Toast.LENGTH_LONG).show()
        context.startActivity(
            android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                android.net.Uri.parse("package:${context.packageName}")
            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return
    }
    // FileProvider exposes the app-private file as a content URI under packageName.fileprovider,
    // which must match a provider declared for the app; the read grant lets the installer open it.
    val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because ctx can be a receiver context rather than an activity.
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
}

// The downloaded archive must carry this app's package name and the same signing certificates.
@Suppress("DEPRECATION")
private fun isSignedLikeInstalledApp(context: android.content.Context, file: java.io.File): Boolean {
    val pm = context.packageManager
    // The legacy signatures field is requested for both the archive and the installed package, so
    // the two sides are read the same way.
    val flags = android.content.pm.PackageManager.GET_SIGNATURES
    // An unparsable or missing archive yields null and fails the check.
    val archive = runCatching { pm.getPackageArchiveInfo(file.path, flags) }.getOrNull() ?: return false
    if (archive.packageName != context.packageName) return false
    val installed = runCatching { pm.getPackageInfo(context.packageName, flags) }.getOrNull() ?: return false
    // Certificates are compared as sets of hex strings, so their order does not matter. An empty
    // archive set fails even if the installed set is also empty.
    val archiveCerts = archive.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    val installedCerts = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    return archiveCerts.isNotEmpty() && archiveCerts == installedCerts
}
