/*
 * Tests the personal and chat calendars through the screen and through their view models against a
 * local Backend, and tests the pure helpers formatTimeRange and buildEventColorMap. Tests that
 * skip the UI first call tokenStore.saveSession with a ChatUser's token, so the container's
 * repositories and ApiClient act as that user. Dates come from the current month, so the headers
 * and event days match whenever the tests run. anEarlierMonthsLateReplyIsDropped wraps CalendarApi
 * in a delegate that holds one month's peer request on a gate. That lets the test order the
 * replies.
 */
package org.d32.sag

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.YearMonth
import javax.imageio.ImageIO
import kotlinx.coroutines.CompletableDeferred
import org.d32.sag.backend.Backend
import org.d32.sag.data.api.ApiClient
import org.d32.sag.data.api.CalendarApi
import org.d32.sag.data.api.CalendarEventsResponse
import org.d32.sag.data.repo.CalendarRepository
import org.d32.sag.phone.Phone
import org.d32.sag.ui.calendar.ChatCalendarViewModel
import org.d32.sag.ui.calendar.MyCalendarViewModel
import org.d32.sag.ui.calendar.buildEventColorMap
import org.d32.sag.ui.calendar.formatTimeRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class CalendarTest {
    /**
     * A new Backend for each test instance, started and made the app's server before the test body
     * runs.
     */
    private val backend = Backend().start().apply { pointAppHere() }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun myCalendarAddEditDeleteAndChangeMonth() {
        ChatUser(backend, "Alice")
        val phone = launchAndLogIn("Alice")
        phone.waitFor("내 캘린더")
        phone.tap("내 캘린더")
        // The screen opens on the current month, so the expected header is built from
        // YearMonth.now().
        val month = YearMonth.now()
        phone.waitFor("${month.year}년 ${month.monthValue}월")
        // Day 15 exists in every month, so tapping it always selects a date.
        phone.tap("15")
        // The floating + button has no text or description: a tap where a shot shows it.
        val add = { phone.tapAt(734f, 1694f) }
        add()
        // The dialog title carries the chosen date in ISO form, yyyy-MM-15 for the current month.
        phone.waitFor("일정 추가 (${month.atDay(15)})")
        phone.type("메모", "사무실")
        phone.tap("저장") // a blank title is not saved: the dialog stays
        assertTrue(phone.shows("일정 추가 ("))
        phone.type("제목", "회의")
        phone.type("시작 시간", "10:00")
        phone.type("종료 시간", "11:30")
        phone.tap("저장")
        // Start and end times show as "HH:mm ~ HH:mm" under the event.
        phone.waitFor("10:00 ~ 11:30")
        add()
        phone.type("제목", "산책")
        phone.tap("저장")
        phone.waitFor("산책")
        // Tapping one of my own events opens the edit dialog, unlike a peer's event in the chat
        // calendar.
        phone.tap("회의")
        phone.waitFor("일정 수정")
        phone.type("제목", "팀 회의")
        phone.tap("저장")
        phone.waitFor("팀 회의")
        phone.tap("산책")
        phone.tap("삭제")
        assertFalse(phone.shows("산책"))
        // Next month holds none of the events, so its empty message shows. Going back reloads this
        // month with the edit and the deletion kept.
        phone.tap(">")
        phone.waitFor("${month.plusMonths(1).year}년 ${month.plusMonths(1).monthValue}월")
        assertTrue(phone.shows("일정이 없습니다"))
        phone.tap("<")
        phone.waitFor("팀 회의")
        assertTrue(phone.shows("10:00 ~ 11:30") && phone.shows("사무실") && !phone.shows("산책"))
    }

    @Test
    fun chatCalendarShowsThePeersEventsInThePeerColour() {
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
        bob.call("messages.php?action=send", """{"to":${alice.id},"body":"안녕"}""")
        // Bob's event is today with only a start time, so it should show "18:00" alone.
        bob.call("calendar.php?action=create", """{"title":"Bob 약속","event_date":"${LocalDate.now()}","start_time":"18:00"}""")
        val phone = launchAndLogIn("Alice")
        phone.waitFor("Bob")
        phone.tap("Bob")
        phone.waitFor("캘린더")
        phone.tap("캘린더")
        phone.waitFor("Bob 약속") // the chosen day is today
        phone.tap("일정 추가")
        phone.type("제목", "내 약속")
        phone.tap("저장")
        phone.waitFor("내 약속")
        // My event has no times and shows "종일". The owner labels " Bob" and " 나" tell the two
        // people's events apart.
        assertTrue(phone.shows("종일") && phone.shows("18:00") && phone.shows(" Bob") && phone.shows(" 나"))
        phone.tap("Bob 약속") // the peer's event opens no editor
        assertFalse(phone.shows("일정 수정"))

        // The dot left of each event: the peer colour for Bob's, not for mine.
        val image = ImageIO.read(phone.shot("target/chat-calendar.png"))
        // Scans every pixel left of the title, from its top down to one title-height below its
        // bottom, for an exact RGB match with the peer colour; the mask drops alpha.
        fun peerDotBeside(title: String): Boolean {
            val b = phone.screen().first { it.text == title }.node.boundsInWindow
            return (0 until b.left.toInt()).any { x ->
                (b.top.toInt() until (b.bottom + b.height).toInt()).any { y -> image.getRGB(x, y) and 0xFFFFFF == 0xFF9F45 }
            }
        }
        assertTrue(peerDotBeside("Bob 약속"))
        assertFalse(peerDotBeside("내 약속"))
    }

    /** The month moves on while this month's load still waits: its late reply doesn't replace the new month's events. */
    @Test
    fun anEarlierMonthsLateReplyIsDropped() {
        val alice = ChatUser(backend, "Alice")
        val bob = ChatUser(backend, "Bob")
        alice.call("calendar.php?action=create", """{"title":"내 일정","event_date":"${LocalDate.now()}"}""")
        bob.call("calendar.php?action=create", """{"title":"Bob 일정","event_date":"${LocalDate.now()}"}""")
        // Stores Alice's session so ApiClient's requests carry her token.
        sagApp.container.tokenStore.saveSession(alice.token, alice.id, remember = false)
        val api = ApiClient.retrofit(sagApp.container.tokenStore).create(CalendarApi::class.java)
        val thisMonth = YearMonth.now().toString()
        val gate = CompletableDeferred<Unit>()
        // Delegates everything to the real API, but holds the peer request for the current month
        // until the gate opens.
        val slow = object : CalendarApi by api {
            override suspend fun peerEvents(action: String, with: Int, month: String): Response<CalendarEventsResponse> {
                if (month == thisMonth) gate.await()
                return api.peerEvents(action, with, month)
            }
        }
        val vm = ChatCalendarViewModel(CalendarRepository(slow), bob.id)
        // This month's load starts and stays blocked on the gate.
        vm.load()
        vm.goToMonth(YearMonth.now().plusMonths(1))
        // isLoading going false here means the next month's load finished while this month's reply
        // is still held.
        idleMainUntil { !vm.isLoading }
        gate.complete(Unit)
        // A late reply, if one still comes, is one request on loopback away.
        val settled = System.nanoTime() + 2_000_000_000
        idleMainUntil { System.nanoTime() > settled }
        // Both events are dated today and the shown month is next month, so any title here would
        // mean the late reply replaced the newer data.
        assertEquals(emptyList<Any>(), vm.myEvents + vm.peerEvents)
    }

    @Test
    fun timeRangeAndDayColourRules() {
        assertNull(formatTimeRange(null, null))
        // Seconds are cut, so "09:30:00" shows as "09:30". With only one side given, that time
        // shows alone, and with both null the result is null.
        assertEquals("09:30 ~ 11:00", formatTimeRange("09:30:00", "11:00"))
        assertEquals("09:00", formatTimeRange("09:00", null))
        assertEquals("18:00", formatTimeRange(null, "18:00:00"))
        // The unparseable "bad" date is dropped, and colours on the same date are kept in input
        // order, Red then Green.
        val map = buildEventColorMap(listOf("2025-03-01" to Color.Red, "bad" to Color.Blue, "2025-03-01" to Color.Green))
        assertEquals(mapOf(LocalDate.of(2025, 3, 1) to listOf(Color.Red, Color.Green)), map)
    }

    @Test
    fun viewModelsShowTheServersRefusals() {
        val alice = ChatUser(backend, "Alice")
        alice.call("calendar.php?action=create", """{"title":"내 일정","event_date":"${LocalDate.now()}"}""")
        sagApp.container.tokenStore.saveSession(alice.token, alice.id, remember = false)
        // An unknown peer: my events still load, the peer request's message shows.
        val chat = ChatCalendarViewModel(sagApp.container.calendarRepository, peerId = 999)
        chat.load()
        idleMainUntil { !chat.isLoading }
        assertEquals(listOf("내 일정"), chat.myEvents.map { it.title })
        assertEquals("사용자를 찾을 수 없습니다.", chat.errorMessage)
        // A blank title refused by the server: the message shows and the dialog isn't closed.
        val my = MyCalendarViewModel(sagApp.container.calendarRepository)
        var closed = false
        // A single space is passed on to the server, and the callback runs only on success, so
        // closed must stay false.
        my.createEvent(" ", null, LocalDate.now().toString(), null, null) { closed = true }
        idleMainUntil { my.errorMessage != null }
        assertEquals("제목을 입력해 주세요.", my.errorMessage)
        assertFalse(closed)
    }
}
