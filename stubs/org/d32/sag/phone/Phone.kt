/*
 * STAND-IN — not part of the app. The device's part of a run under Robolectric, which hosts the app
 * here in place of Android: it grants the manifest's permissions, installs the keystore stand-in,
 * completes DownloadManager's downloads, launches the real MainActivity (SagApp comes from the
 * manifest), and drives the Compose screens the way a user does — through the semantics tree of
 * every window (activity, dialogs, popups), without the compose ui-test library. Used by
 * PhoneStandIn (the start command) and by the Robolectric tests.
 */
package org.d32.sag.phone

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.d32.sag.MainActivity
import org.d32.sag.SagApp
import org.d32.sag.keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * A phone running the app. Call [launch] first; every other call runs on the test (main) thread.
 *
 * A relative file name of [pick] is looked up in [baseDir] (the script's folder), then in the
 * working directory; [shot] writes a relative name under the working directory (the project
 * folder under Maven). [out] receives the screens that [printScreen] writes.
 */
class Phone(
    private val baseDir: File = File("."),
    private val out: PrintStream = System.out,
) {
    lateinit var controller: ActivityController<MainActivity>
        private set

    val activity: MainActivity get() = controller.get()

    /** One piece of text on screen, with the node that shows it. */
    class Item(val kind: Kind, val text: String, val node: SemanticsNode, val root: ViewRootForTest) {
        /** The line [printScreen] writes for it. */
        val line: String
            get() = when (kind) {
                Kind.TEXT -> text
                Kind.EDITABLE -> "✎ $text"
                Kind.DESCRIPTION -> "[$text]"
                Kind.TOGGLE -> text
            }
    }

    enum class Kind { TEXT, EDITABLE, DESCRIPTION, TOGGLE }

    // ─── start ───

    /** The device's part before the app starts, then MainActivity created, started and resumed. */
    fun launch(settle: Boolean = true): Phone {
        prepareDevice()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (settle) settle() else idle(50)
        return this
    }

    /**
     * Closes the app and starts it again as a new process would: a new container, no startup
     * screen shown yet, the stored data (prefs, session) kept.
     */
    fun restart(): Phone {
        controller.pause().stop().destroy()
        val app = RuntimeEnvironment.getApplication() as SagApp
        app.container.chatSocket.disconnect()
        ReflectionHelpers.setStaticField(Class.forName("org.d32.sag.MainActivityKt"), "startupScreenShownThisProcess", false)
        app.onCreate()
        return launch()
    }

    // ─── steps ───

    /** Taps the node showing [text] (its text or content description). */
    fun tap(text: String) {
        val item = find(text)
        val target = ancestorWith(item.node) { SemanticsActions.OnClick in it.config } ?: labelled(item, text)
        when {
            target == null -> touch(item, longPress = false)
            SemanticsProperties.Disabled in target.config -> out.println("(사용할 수 없음: $text)")
            else -> target.config[SemanticsActions.OnClick].action?.invoke()
        }
        settle()
    }

    /** A tap at ([x], [y]) in the pixels of a [shot], on the top window there. */
    fun tapAt(x: Float, y: Float) {
        val decor = activity.window.decorView
        val screen = Rect(0, 0, decor.width, decor.height)
        val window = rootViews().lastOrNull { placement(it, screen).contains(x.toInt(), y.toInt()) }
            ?: throw AssertionError("화면 밖: $x, $y")
        val at = placement(window, screen)
        touchAt(window, x - at.left, y - at.top, longPress = false)
        settle()
    }

    /** Long-presses the node showing [text]. */
    fun longPress(text: String) {
        val item = find(text)
        val target = ancestorWith(item.node) { SemanticsActions.OnLongClick in it.config }
        when {
            target == null -> touch(item, longPress = true)
            SemanticsProperties.Disabled in target.config -> out.println("(사용할 수 없음: $text)")
            else -> target.config[SemanticsActions.OnLongClick].action?.invoke()
        }
        settle()
    }

    /**
     * Replaces the text of the field labelled [label] (its label or placeholder, or the text it
     * holds) with [text]; a slider labelled so is set to the number [text].
     */
    fun type(label: String, text: String) {
        val field = findField(label) ?: throw AssertionError("입력란 없음: $label")
        if (SemanticsActions.SetText in field.config) {
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        } else {
            val value = text.toFloatOrNull() ?: throw AssertionError("숫자가 아님: $text")
            field.config[SemanticsActions.SetProgress].action?.invoke(value)
        }
        settle()
    }

    /** The back key: to the top dialog or popup if one is open, else the activity's dispatcher. */
    fun back() {
        val top = rootViews().lastOrNull()
        if (top != null && top !== activity.window.decorView) {
            val now = SystemClock.uptimeMillis()
            top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        } else {
            activity.onBackPressedDispatcher.onBackPressed()
        }
        settle()
        if (activity.isFinishing) out.println("(앱이 닫혔습니다)")
    }

    /** Lets the app run until [text] shows, at most [seconds]. */
    fun waitFor(text: String, seconds: Double = 15.0) {
        val deadline = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            if (shows(text)) break
            if (System.nanoTime() > deadline) throw AssertionError("${seconds}초 안에 보이지 않음: $text — 화면: ${screenText()}")
            idle(100)
        }
        settle()
    }

    /** Answers the open system picker with [file] as [mime]. */
    fun pick(file: String, mime: String) {
        val f = File(file).let { if (it.isAbsolute || !File(baseDir, file).isFile) it else File(baseDir, file) }
        if (!f.isFile) throw AssertionError("파일 없음: $f")
        val request = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("열린 선택 창 없음")
        val uri = PickedFileProvider.uriFor(f, mime)
        val result = Intent().apply {
            data = uri
            clipData = ClipData(ClipDescription(f.name, arrayOf(mime)), ClipData.Item(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        settle()
    }

    /** The device's location, as both the GPS and the network provider report it. */
    fun location(latitude: Double, longitude: Double) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val shadow = shadowOf(lm)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!lm.isProviderEnabled(provider)) shadow.setProviderEnabled(provider, true)
            shadow.simulateLocation(Location(provider).apply {
                this.latitude = latitude
                this.longitude = longitude
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        settle()
    }

    /** Saves what the screen shows (every window, dialogs dimming what is behind them) as PNG. */
    fun shot(file: String): File {
        val f = File(file).absoluteFile
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (view in rootViews()) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (view !== decor && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = placement(view, Rect(0, 0, bitmap.width, bitmap.height))
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        f.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /** Where the window of root [view] sits on [screen]: by its gravity, as a device places it. */
    private fun placement(view: View, screen: Rect): Rect {
        val params = view.layoutParams as? WindowManager.LayoutParams
        if (view === activity.window.decorView || params == null) return Rect(0, 0, view.width, view.height)
        // Robolectric doesn't place a window by its gravity (a dialog sits centred on a device).
        val gravity = if (params.gravity == 0) Gravity.TOP or Gravity.START else params.gravity
        return Rect().also { Gravity.apply(gravity, view.width, view.height, screen, params.x, params.y, it) }
    }

    // ─── reading the screen ───

    /** The lines on screen, in reading order, each once. */
    fun screenText(): List<String> {
        val lines = LinkedHashSet<String>()
        screen().forEach { lines += it.line }
        toasts().forEach { lines += "« $it »" }
        return lines.toList()
    }

    /** Prints [screenText] under a header. */
    fun printScreen(header: String) {
        out.println("── $header ──")
        screenText().forEach { out.println(it) }
        out.println()
        out.flush()
    }

    /** Whether [text] shows now (a whole text or a part of one), toasts included. */
    fun shows(text: String): Boolean = screen().any { it.text.contains(text) } || toasts().any { it.contains(text) }

    private class ShownToast(val text: String, val until: Long)

    private val shownToasts = mutableListOf<ShownToast>()
    private var toastsSeen = 0

    /** Toasts are no window under Robolectric: the ones shown are noted with how long they stay. */
    private fun noteToasts() {
        val all = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        while (toastsSeen < all.size) {
            val toast = all[toastsSeen++]
            val text = ReflectionHelpers.getField<String?>(shadowOf(toast), "text") ?: continue
            val stay = if (toast.duration == Toast.LENGTH_LONG) 3500L else 2000L
            shownToasts += ShownToast(text, SystemClock.uptimeMillis() + stay)
        }
    }

    /** The toasts on screen now. */
    fun toasts(): List<String> {
        noteToasts()
        val now = SystemClock.uptimeMillis()
        return shownToasts.filter { it.until > now }.map { it.text }
    }

    /** Every piece of text in the visible windows, bottom window first, each in tree order. */
    fun screen(): List<Item> {
        val items = mutableListOf<Item>()
        for (root in composeRoots()) {
            val start = items.size
            collect(root.semanticsOwner.unmergedRootSemanticsNode, root, items)
            labelToggles(items.subList(start, items.size))
        }
        return items
    }

    /** A switch or checkbox with no text of its own is named by the texts on its row. */
    private fun labelToggles(items: MutableList<Item>) {
        for (i in items.indices) {
            val toggle = items[i]
            if (toggle.kind != Kind.TOGGLE || toggle.text.length > 1) continue
            val band = toggle.node.boundsInWindow
            val label = items
                .filter { it.kind == Kind.TEXT && it.node.boundsInWindow.let { b -> b.top < band.bottom && b.bottom > band.top } }
                .joinToString(" ") { it.text }
            if (label.isNotEmpty()) items[i] = Item(Kind.TOGGLE, "${toggle.text} $label", toggle.node, toggle.root)
        }
    }

    private fun collect(node: SemanticsNode, root: ViewRootForTest, into: MutableList<Item>) {
        if (visible(node)) {
            val config = node.config
            config.getOrNull(SemanticsProperties.ToggleableState)?.let { state ->
                val mark = if (state == ToggleableState.On) "☑" else "☐"
                val label = textsBelow(node).joinToString(" ")
                into += Item(Kind.TOGGLE, "$mark $label".trim(), node, root)
            }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach {
                if (it.isNotBlank()) into += Item(Kind.DESCRIPTION, it, node, root)
            }
            config.getOrNull(SemanticsProperties.EditableText)?.text?.let {
                if (it.isNotEmpty()) into += Item(Kind.EDITABLE, it, node, root)
            }
            config.getOrNull(SemanticsProperties.Text)?.forEach {
                if (it.text.isNotBlank()) into += Item(Kind.TEXT, it.text, node, root)
            }
        }
        node.children.forEach { collect(it, root, into) }
    }

    /** Texts of [node] and its descendants (labels, placeholders, values). */
    private fun textsBelow(node: SemanticsNode): List<String> {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it }
            n.children.forEach { walk(it) }
        }
        walk(node)
        return texts.filter { it.isNotBlank() }
    }

    private fun visible(node: SemanticsNode): Boolean {
        val b = node.boundsInWindow
        return b.width > 0f && b.height > 0f
    }

    // ─── finding nodes ───

    /** The node showing [text]: top window first, a whole text before a part of one. */
    private fun find(text: String): Item {
        val shown = screen().filter { it.kind == Kind.TEXT || it.kind == Kind.DESCRIPTION }
        val byWindow = shown.groupBy { it.root }.values.reversed()
        for (items in byWindow) items.firstOrNull { it.text == text }?.let { return it }
        for (items in byWindow) items.firstOrNull { it.text.contains(text) }?.let { return it }
        throw AssertionError("화면에 없음: $text")
    }

    /**
     * The text field (or slider) whose own texts (label, placeholder, the text it holds) or the
     * text just before it name [label].
     */
    private fun findField(label: String): SemanticsNode? {
        val editable = { n: SemanticsNode -> SemanticsActions.SetText in n.config || SemanticsActions.SetProgress in n.config }
        val roots = composeRoots().reversed()
        for (exact in listOf(true, false)) {
            fun matches(s: String) = if (exact) s == label else s.contains(label)
            for (root in roots) {
                val order = mutableListOf<SemanticsNode>()
                fun walk(n: SemanticsNode) {
                    if (visible(n)) order += n
                    n.children.forEach { walk(it) }
                }
                walk(root.semanticsOwner.unmergedRootSemanticsNode)
                val fields = order.filter(editable)
                fields.firstOrNull { f ->
                    (textsBelow(f) + listOfNotNull(f.config.getOrNull(SemanticsProperties.EditableText)?.text)).any { matches(it) }
                }?.let { return it }
                // A label drawn as its own Text before the field.
                val labelAt = order.indexOfFirst { n ->
                    n.config.getOrNull(SemanticsProperties.Text)?.any { matches(it.text) } == true
                }
                if (labelAt >= 0) {
                    order.drop(labelAt + 1).firstOrNull(editable)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * A text that takes no touch of its own but names a control: the switch or checkbox on its row,
     * or the button right beside it (a caption under a round call button).
     */
    private fun labelled(item: Item, text: String): SemanticsNode? {
        val clickable = { n: SemanticsNode -> SemanticsActions.OnClick in n.config }
        screen().firstOrNull { it.kind == Kind.TOGGLE && it.root == item.root && it.text.contains(text) }
            ?.let { toggle -> ancestorWith(toggle.node, clickable)?.let { return it } }
        val near = 16f * item.root.view.resources.displayMetrics.density
        val b = item.node.boundsInWindow
        val buttons = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            if (visible(n) && clickable(n)) buttons += n
            n.children.forEach { walk(it) }
        }
        walk(item.root.semanticsOwner.unmergedRootSemanticsNode)
        return buttons
            .map { it to gap(b, it.boundsInWindow) }
            .filter { it.second <= near }
            .minByOrNull { it.second }?.first
    }

    /** The distance between two rectangles (0 when they touch or overlap). */
    private fun gap(a: androidx.compose.ui.geometry.Rect, b: androidx.compose.ui.geometry.Rect): Float {
        val dx = maxOf(0f, maxOf(a.left, b.left) - minOf(a.right, b.right))
        val dy = maxOf(0f, maxOf(a.top, b.top) - minOf(a.bottom, b.bottom))
        return maxOf(dx, dy)
    }

    private fun ancestorWith(node: SemanticsNode, test: (SemanticsNode) -> Boolean): SemanticsNode? {
        var n: SemanticsNode? = node
        while (n != null) {
            if (test(n)) return n
            n = n.parent
        }
        return null
    }

    /** A finger on the middle of the node, for nodes that take touches without a semantics action. */
    private fun touch(item: Item, longPress: Boolean) {
        val b = item.node.boundsInRoot
        touchAt(item.root.view, (b.left + b.right) / 2f, (b.top + b.bottom) / 2f, longPress)
    }

    /** A finger down and up at ([x], [y]) of [view]. */
    private fun touchAt(view: View, x: Float, y: Float, longPress: Boolean) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(if (longPress) ViewConfiguration.getLongPressTimeout() + 200L else 50L)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    // ─── windows ───

    /** The attached, shown root views of every window, bottom first. */
    fun rootViews(): List<View> {
        val global = ReflectionHelpers.callStaticMethod<Any>(
            Class.forName("android.view.WindowManagerGlobal"), "getInstance"
        )
        val views: List<View> = synchronized(ReflectionHelpers.getField<Any>(global, "mLock")) {
            ArrayList(ReflectionHelpers.getField<List<View>>(global, "mViews"))
        }
        return views.filter { it.isAttachedToWindow && it.isShown }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun ViewRootForTest.layOut() = measureAndLayoutForTest()

    private fun composeRoots(): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        rootViews().forEach { walk(it) }
        return roots.filter { it.view.isShown }
    }

    // ─── time ───

    /**
     * Lets [ms] pass, the app's main looper and its other threads alike. Compose lays out changed
     * content when a window draws, which Robolectric's windows don't do by themselves, so every
     * root is measured and laid out after each slice.
     */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 25L)
            Thread.sleep(slice)
            val looper = shadowOf(Looper.getMainLooper())
            looper.idleFor(Duration.ofMillis(slice))
            composeRoots().forEach { it.layOut() }
            looper.idle()
            completeDownloads()
            noteToasts()
            left -= slice
        }
    }

    /**
     * Idles until the screen's text stays the same for a while (at most [maxMs]). Digits are left
     * out of the comparison, so a running clock or timer doesn't keep the screen unsettled.
     */
    fun settle(maxMs: Long = 8000) {
        fun snapshot() = screenText().map { it.replace(Regex("[0-9]"), "#") }
        var last = snapshot()
        var stable = 0L
        var spent = 0L
        while (spent < maxMs) {
            idle(50)
            spent += 50
            val now = snapshot()
            if (now == last) {
                stable += 50
                if (stable >= 1000) return
            } else {
                stable = 0
                last = now
            }
        }
    }

    /**
     * The device's DownloadManager, which Robolectric only records: each new request's address is
     * fetched to its destination (or, where a file already has that name, to NAME-1.EXT, NAME-2.EXT
     * and so on), the download marked done (or failed) and ACTION_DOWNLOAD_COMPLETE sent with its id.
     */
    private fun completeDownloads() {
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        for (id in 0L until downloads.requestCount) {
            val request = shadowOf(downloads.getRequest(id) ?: continue)
            if (request.status == DownloadManager.STATUS_SUCCESSFUL || request.status == DownloadManager.STATUS_FAILED) continue
            val asked = File(request.destination.path!!).apply { parentFile?.mkdirs() }
            val file = if (!asked.exists()) asked else generateSequence(1) { it + 1 }
                .map { File(asked.parentFile, "${asked.nameWithoutExtension}-$it.${asked.extension}") }.first { !it.exists() }
            val fetched = runCatching { URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }
            if (fetched.isFailure) file.delete()
            request.status = if (fetched.isSuccess) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    // ─── a script ───

    /** Runs one script line (see PhoneStandIn); blank lines and `#` comments do nothing. */
    fun step(line: String) {
        val words = words(line)
        if (words.isEmpty() || words[0].startsWith("#")) return
        val args = words.drop(1)
        fun need(n: Int) {
            if (args.size < n) throw AssertionError("인자가 모자람")
        }
        when (words[0]) {
            "tap" -> { need(1); tap(args.joinToString(" ")) }
            "tapat" -> {
                need(2)
                tapAt(args[0].toFloatOrNull() ?: throw AssertionError("x가 숫자가 아님"), args[1].toFloatOrNull() ?: throw AssertionError("y가 숫자가 아님"))
            }
            "longpress" -> { need(1); longPress(args.joinToString(" ")) }
            "type" -> { need(1); type(args[0], args.drop(1).joinToString(" ")) }
            "back" -> back()
            "restart" -> restart()
            "waitfor" -> {
                need(1)
                val seconds = args.last().toDoubleOrNull()?.takeIf { args.size > 1 }
                val text = (if (seconds != null) args.dropLast(1) else args).joinToString(" ")
                if (seconds != null) waitFor(text, seconds) else waitFor(text)
            }
            "pick" -> { need(2); pick(args[0], args[1]) }
            "location" -> {
                need(2)
                location(
                    args[0].toDoubleOrNull() ?: throw AssertionError("위도가 숫자가 아님"),
                    args[1].toDoubleOrNull() ?: throw AssertionError("경도가 숫자가 아님"),
                )
            }
            "shot" -> { need(1); out.println("(화면 저장: ${shot(args[0])})") }
            "screen" -> Unit
            else -> throw AssertionError("모르는 단계: ${words[0]}")
        }
    }

    /** Runs every line, printing the screen after each step; a step that can't be done throws with its line. */
    fun run(lines: List<String>) {
        printScreen("시작")
        lines.forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            try {
                step(line)
            } catch (e: Throwable) {
                val failure = AssertionError("${i + 1}행 실패: $line — ${e.message ?: e}", e)
                out.println("!! ${failure.message}")
                printScreen("실패 시점의 화면")
                throw failure
            }
            printScreen("${i + 1}: $line")
        }
    }

    companion object {
        /** A phone-sized screen for @Config(qualifiers = …). */
        const val QUALIFIERS = "w411dp-h891dp-xhdpi"

        /**
         * The device's part: grants every permission the manifest asks for, installs the keystore
         * stand-in and the picker's file provider, has a network with internet, and lets the display's frames come only as the
         * clock moves (the app's endless animations would otherwise keep the main looper busy
         * forever). Compose's UI dispatchers outlive a test in the Robolectric sandbox, and a frame
         * or dispatch they had posted when the last test ended is wiped with the main looper's queue,
         * leaving them waiting for it forever: a launch starts with fresh ones.
         */
        fun prepareDevice() {
            ShadowChoreographer.setPaused(true)
            ReflectionHelpers.getStaticField<ThreadLocal<*>>(AndroidUiDispatcher::class.java, "currentThread").remove()
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
            main.dispatch(EmptyCoroutineContext, Runnable {})
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            info.requestedPermissions?.let { shadowOf(app).grantPermissions(*it) }
            AndroidKeyStoreStandIn.install()
            PickedFileProvider.register()
            // The network has internet (else the image loader thinks it is offline and shows no picture).
            val network = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(network).setNetworkCapabilities(network.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        }

        /**
         * The settings that point the app at a backend replacement running at [baseUrl]
         * (e.g. http://127.0.0.1:8080), laid out as Backend.appProperties lays them out.
         */
        fun propertiesFor(baseUrl: String): Map<String, String> {
            val base = baseUrl.trimEnd('/')
            val ws = base.replaceFirst(Regex("^http"), "ws")
            return linkedMapOf(
                "sag.api.url" to "$base/api/",
                "sag.ws.url" to "$ws/ws",
                "sag.market.url" to "$base/market/",
                "sag.netflix.url" to "$base/api/",
                "sag.update.url" to "$base/update/",
                "sag.weather.url" to "$base/weather/",
                "sag.news.url" to "$base/news/",
            )
        }

        /** Splits a script line into words; "double quotes" keep spaces inside one word. */
        fun words(line: String): List<String> {
            val words = mutableListOf<String>()
            val current = StringBuilder()
            var quoted = false
            var started = false
            for (c in line.trim()) {
                when {
                    c == '"' -> { quoted = !quoted; started = true }
                    c.isWhitespace() && !quoted -> {
                        if (started) words += current.toString()
                        current.clear()
                        started = false
                    }
                    else -> { current.append(c); started = true }
                }
            }
            if (started) words += current.toString()
            return words
        }
    }
}
