/*
 * Robolectric tests of the chat screen's visual extras: heart and good-night effects, snow with a
 * chosen theme, today's calendar banner and pinch-to-scale, plus plain checks of the easter-egg
 * rules. Each test gets its own Backend. Ann is the app's user and Bob acts through HTTP calls.
 * Movement is measured by taking two screenshots some time apart and counting the sampled pixels
 * that differ. A theme is checked through the most common sampled colour of a screenshot.
 */
package org.d32.sag

import android.os.SystemClock
import android.view.MotionEvent
import java.time.LocalDate
import javax.imageio.ImageIO
import org.d32.sag.backend.Backend
import org.d32.sag.phone.Phone
import org.d32.sag.ui.chat.EasterEgg
import org.d32.sag.ui.chat.hasHeartCelebration
import org.d32.sag.ui.chat.hasStarRain
import org.d32.sag.ui.chat.isHeartExchange
import org.d32.sag.ui.chat.messageEasterEggs
import org.d32.sag.ui.common.WeatherCache
import org.d32.sag.ui.theme.chatColorsFor
import androidx.compose.ui.graphics.toArgb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** The colour of most of a screenshot (sampled every 4 px): the screen's background. */
internal fun mostCommonColour(file: java.io.File): Int {
    val shot = ImageIO.read(file)
    // Sampling every 4th pixel on both axes keeps the list small: a 400×800 image gives 100 × 200
    // = 20000 samples.
    val colours = (0 until shot.width step 4).flatMap { x -> (0 until shot.height step 4).map { y -> shot.getRGB(x, y) } }
    // Counts each distinct ARGB value and returns the most frequent one. An image with no pixels
    // leaves the list empty, so maxBy throws.
    return colours.groupingBy { it }.eachCount().maxBy { it.value }.key
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class ChatExtrasTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts, points the app at,
     * and later shuts down its own backend.
     */
    private val backend = Backend().start().apply { pointAppHere() }
    private val me = ChatUser(backend, "Ann")
    private val bob = ChatUser(backend, "Bob")

    @Before
    fun clearWeather() {
        // WeatherCache keeps its value across tests in the same process. Clearing it makes each
        // chat use the weather its own backend returns.
        WeatherCache.value = null
    }

    @After
    fun tearDown() = backend.shutdown()

    /** Screenshot [name] now and again [ms] later: the sampled pixels that changed between them. */
    private fun Phone.moving(name: String, ms: Long): Int {
        val a = ImageIO.read(shot("target/extras-$name.png"))
        idle(ms)
        val b = ImageIO.read(shot("target/extras-$name-later.png"))
        // Only every second pixel on both axes is compared, so the count is about a quarter of the
        // changed pixels. The thresholds in the tests are in these sampled units. The second shot
        // must be at least as large as the first.
        return (0 until a.width step 2).sumOf { x -> (0 until a.height step 2).count { y -> a.getRGB(x, y) != b.getRGB(x, y) } }
    }

    /**
     * first throws NoSuchElementException when no node on screen has exactly this text.
     */
    private fun Phone.heightOf(text: String) = screen().first { it.text == text }.node.boundsInRoot.height

    /** Two fingers on the middle of the screen, [from] px apart, spread to [to] px. */
    private fun Phone.pinch(from: Float, to: Float) {
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // Each finger is placed at y = centre + (index − 0.5) × gap. Two fingers with gap 200 sit
        // at centre − 100 and centre + 100, exactly gap apart. The one-finger DOWN and UP events
        // use centre − gap/2.
        fun event(action: Int, gap: Float, fingers: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers,
            Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(fingers) { MotionEvent.PointerCoords().apply { x = view.width / 2f; y = view.height / 2f + (it - 0.5f) * gap } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // The pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger, not the first.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2))
        // Five moves with 20 ms idles between them. For 200 → 300 the gap goes 220, 240, 260, 280,
        // 300, so the spread ends at a ratio of 300 / 200 = 1.5.
        for (step in 1..5) { idle(20); view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, 2)) }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, to, 2))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
        settle()
    }

    @Test
    fun heartsAndGoodNightRaiseTheirEffects() {
        val phone = openChatAs(me, bob)
        // This is a baseline with no effect running. The chat must be almost still (under 100
        // changed samples) for the later counts to mean anything.
        val still = phone.moving("still", 1500)
        phone.type("메시지 입력", "사랑해 ❤️❤️❤️❤️❤️")
        phone.tap("▶")
        phone.waitFor("사랑해")
        val hearts = phone.moving("hearts", 6000)
        // The good-night message comes from Bob, so it reaches the screen from the backend rather
        // than from the draft.
        bob.call("messages.php?action=send", """{"to":${me.id},"body":"잘자"}""")
        phone.waitFor("잘자", 20.0)
        val goodNight = phone.moving("good-night", 6000)
        println("changed pixels: still $still, hearts $hearts, good night $goodNight")
        // The thresholds are in sampled pixels from moving. Hearts must move far more than the
        // still chat, and good night clearly more.
        assertTrue(still < 100 && hearts > 2000 && goodNight > 300)
    }

    @Test
    fun snowOverTheDarkChatInTheChosenColours() {
        // The backend's third-party weather reply is faked with this JSON. The test expects
        // falling snow on the chat.
        backend.thirdParty["weather"] = """{"current":{"temperature_2m":-2.0,"weather_code":73,"is_day":1},""" +
            """"daily":{"sunrise":["2025-01-01T07:40"],"sunset":["2025-01-01T17:30"]}}"""
        sagApp.container.updateChatThemeId("emerald")
        val phone = openChatAs(me, bob)
        assertTrue(phone.moving("snow", 1000) > 100)
        // The "snow" screenshot is the first one that moving saved. Its main colour must equal the
        // emerald theme's background.
        assertEquals(chatColorsFor("emerald").bg.toArgb(), mostCommonColour(java.io.File("target/extras-snow.png")))
    }

    @Test
    fun todaysEventBannerStaysClosedOnceClosed() {
        // The event is dated LocalDate.now(), so it counts as today whenever the test runs.
        bob.call("calendar.php?action=create", """{"title":"영화 보기","event_date":"${LocalDate.now()}"}""")
        val phone = openChatAs(me, bob)
        phone.waitFor("오늘 일정: 영화 보기", 20.0)
        phone.tap("×")
        assertFalse(phone.shows("오늘 일정"))
        phone.back()
        phone.tap("Bob")
        phone.waitFor("안녕", 20.0)
        // Idling gives a reappearing banner time to show. The check passes only if closing it
        // lasted across leaving and reopening the chat.
        phone.idle(2000)
        assertFalse(phone.shows("오늘 일정"))
    }

    @Test
    fun twoFingersScaleTheChatAndTheScaleIsKept() {
        val phone = openChatAs(me, bob)
        val normal = phone.heightOf("안녕")
        // Spreading from 200 to 300 px is a 1.5× pinch, which the two asserts below expect as the
        // stored scale and the text height ratio.
        phone.pinch(200f, 300f)
        assertEquals(1.5f, sagApp.container.appSettings.chatUiScale, 0.05f)
        assertEquals(1.5f, phone.heightOf("안녕") / normal, 0.05f)
        phone.back()
        phone.tap("Bob")
        phone.waitFor("안녕", 20.0)
        // The ratio is checked again after leaving and reopening the chat, so the scale has to
        // come from the saved setting.
        assertEquals(1.5f, phone.heightOf("안녕") / normal, 0.05f)
    }

    @Test
    fun eggHeartAndStarRules() {
        // These cases fix the rules. Five mixed clover signs count, but four identical clovers do
        // not. Broken hearts spoil the heart celebration. Five mixed star signs raise star rain,
        // but four identical stars do not.
        assertEquals(setOf(EasterEgg.GOOD_NIGHT), messageEasterEggs("잘 자"))
        assertEquals(setOf(EasterEgg.CLOVERS), messageEasterEggs("🍀☘♣♧🍀"))
        assertTrue(messageEasterEggs("🍀🍀🍀🍀").isEmpty())
        assertTrue(hasHeartCelebration("사랑해 ❤️❤️❤️❤️❤️"))
        assertFalse(hasHeartCelebration("💔💔💔💔💔❤️❤️❤️❤️"))
        assertTrue(hasStarRain("⭐🌟✨★☆") && !hasStarRain("⭐⭐⭐⭐"))
        // A heart exchange needs two different senders, with the second reply at most 10 seconds
        // after the first. 10 s passes, 11 s fails, a reply timed before the first fails, and the
        // same sender fails.
        assertTrue(isHeartExchange(1, "❤", "2025-01-01 10:00:00", 2, "💕", "2025-01-01 10:00:10"))
        assertFalse(isHeartExchange(1, "❤", "2025-01-01 10:00:00", 2, "💕", "2025-01-01 10:00:11"))
        assertFalse(isHeartExchange(1, "❤", "2025-01-01 10:00:05", 2, "💕", "2025-01-01 10:00:00"))
        assertFalse(isHeartExchange(1, "❤", "2025-01-01 10:00:00", 1, "💕", "2025-01-01 10:00:01"))
    }
}
