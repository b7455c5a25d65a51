/*
 * Exercises the startup path in a Robolectric phone configuration: the hour-dependent briefing
 * screen, each briefing variant with good and broken data, weather parsing and caching, and the
 * update offer. All tests share one backend for the class, and each test feeds it third-party data
 * through backend.thirdParty. freshProcess runs before every test and clears those overrides. It
 * also resets the process-wide flag and weather cache, so each test starts as a newly launched app
 * would. nav skips the app's own flow by finding the NavHostController inside the composition and
 * navigating it directly.
 */
package org.d32.sag

import android.app.DownloadManager
import android.os.Environment
import android.view.ViewGroup
import androidx.navigation.NavHostController
import java.io.File
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.d32.sag.backend.Backend
import org.d32.sag.phone.Phone
import org.d32.sag.ui.common.WeatherCache
import org.d32.sag.ui.common.fetchWeather
import org.d32.sag.ui.common.weatherGradient
import org.d32.sag.ui.morning.todaysLovePoem
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The splash, the startup briefings with the weather (job 1) and the update offer (job 2). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartupTest {
    companion object {
        // One backend for the class: the app reads its URLs once per process.
        val backend by lazy { Backend().start().apply { pointAppHere() } }
        @JvmStatic @AfterClass fun stop() = backend.shutdown()
    }

    @Before
    fun freshProcess() {
        // Clears the overrides so data one test sets, such as the broken market feed, cannot reach
        // the next test.
        backend.thirdParty.clear()
        // What a new process starts with: no startup screen shown yet, no weather cached.
        ReflectionHelpers.setStaticField(Class.forName("org.d32.sag.MainActivityKt"), "startupScreenShownThisProcess", false)
        WeatherCache.value = null
    }

    /** Navigates the app's NavController, found among the values its composition remembers. */
    private fun Phone.nav(route: String) {
        // The first child of the content view is taken as the Compose host view.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val composition = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(view, "composition"), "original")
        // The slot table's slots hold the values the composition remembers.
        val slots = ReflectionHelpers.getField<Array<Any?>>(ReflectionHelpers.getField<Any>(composition, "slotTable"), "slots")
        // Values from JDK classes are skipped. Each remaining value also contributes its own field
        // values, one level deep, so a controller held inside a wrapper is still found.
        // runCatching drops any field that can't be read.
        val held = slots.filterNotNull().filter { !it.javaClass.name.startsWith("java") }.flatMap { v ->
            listOf(v) + v.javaClass.declaredFields.mapNotNull { f -> runCatching { f.isAccessible = true; f.get(v) }.getOrNull() }
        }
        // first() throws if no controller was found, which fails the test.
        held.filterIsInstance<NavHostController>().first().navigate(route)
        settle()
    }

    /**
     * Index data with a fixed close of 2600.00 and no change; only the market status varies, so
     * tests can switch a feed between open and closed.
     */
    private fun market(status: String) =
        """{"datas":[{"closePriceRaw":"2600.00","compareToPreviousClosePriceRaw":"0","fluctuationsRatioRaw":"0.00","compareToPreviousPrice":{"name":"EVEN"},"marketStatus":"$status"}]}"""

    @Test
    fun startupOfTheHourShowsItsDataAndWeatherThenLogin() {
        backend.thirdParty["market-INX"] = market("OPEN")
        // Maps a Seoul hour to the expected heading. For example, hour 6 gives the morning
        // greeting, hour 10 the KOSPI briefing, and hour 4 or 12 the S&P 500 briefing.
        val expected = { h: Int -> if (h in 5..8) "좋은 아침이에요" else if (h in 9..11) "코스피 브리핑" else "S&P 500 브리핑" }
        val hour = LocalTime.now(ZoneId.of("Asia/Seoul")).hour
        val phone = Phone().launch()
        phone.waitFor("계속하기", 30.0)
        // No weather override is set, so this text comes from the backend's own weather data.
        phone.waitFor("18°C 대체로 맑음")
        // The hour is read again after the waits, because the launch can cross an hour boundary;
        // the heading for either hour passes.
        val later = LocalTime.now(ZoneId.of("Asia/Seoul")).hour
        assertTrue(phone.screenText().toString(), phone.shows(expected(hour)) || phone.shows(expected(later)))
        phone.shot("target/startup-of-the-hour.png")
        phone.tap("계속하기")
        phone.waitFor("로그인 유지")
    }

    @Test
    fun eachVariantShowsItsOwnData() {
        val phone = Phone().launch()
        phone.waitFor("계속하기", 30.0)
        // Navigating by route shows each variant regardless of the current hour.
        phone.nav("startup/morning/login")
        phone.waitFor("좋은 아침이에요")
        phone.waitFor("오늘 날씨, 전국 대체로 맑고 일교차 커")
        phone.nav("startup/kospi/login")
        phone.waitFor("2,650.31")
        phone.waitFor("▲ 12.45 (0.47%)")
        phone.waitFor("코스피 증시, 외국인 순매수에 상승 출발")
        phone.nav("startup/sp500/login")
        phone.waitFor("5,604.22")
        phone.waitFor("S&P500 사상 최고치 근접… 금리 인하 기대")
        phone.nav("startup/ambient/login")
        // The expected title is taken from todaysLovePoem, so the check follows whichever poem the
        // day selects.
        phone.waitFor("- ${todaysLovePoem().title} -")
        // A closed KOSPI market makes the briefing show the holiday text and the ranked lists
        // instead of the index.
        backend.thirdParty["market-KOSPI"] = market("CLOSE")
        phone.nav("startup/kospi/login")
        phone.waitFor("오늘은 증시 휴장일이에요")
        phone.waitFor("1. 별빛 아래 우리")
        phone.waitFor("1. 서울 연애 일지")
        // Broken data: each briefing says so instead of waiting forever.
        backend.thirdParty["market-INX"] = "{}"
        backend.thirdParty["netflix_top10"] = "not json"
        // With INX set to "{}", the S&P briefing shows the index error.
        phone.nav("startup/sp500/login")
        phone.waitFor("지수 정보를 불러오지 못했습니다")
        // KOSPI is still closed, so this screen shows the ranking lists, and the unparseable top
        // 10 data turns into the ranking error.
        phone.nav("startup/kospi/login")
        phone.waitFor("순위 정보를 불러오지 못했습니다")
        phone.tap("계속하기")
        phone.waitFor("로그인 유지")
    }

    @Test
    fun weatherFromTheResponse() = runBlocking {
        // Worked values: -3.6 comes back as -4, is_day 0 as isDay false, and sunrise 07:47 as
        // 7*60+47 = 467 minutes. The unparseable sunset gives null without failing the whole
        // result.
        backend.thirdParty["weather"] =
            """{"current":{"temperature_2m":-3.6,"weather_code":71,"is_day":0},"daily":{"sunrise":["2025-01-01T07:47"],"sunset":["bad"]}}"""
        val info = fetchWeather()!!
        assertEquals(listOf(71, false, "❄️", "눈", -4, 467, null),
            listOf(info.code, info.isDay, info.emoji, info.label, info.tempC, info.sunriseMinuteOfDay, info.sunsetMinuteOfDay))
        assertEquals(info, WeatherCache.value)
        backend.thirdParty["weather"] = "{}"
        // A failed fetch returns null and leaves the last good value in the cache.
        assertNull(fetchWeather())
        assertEquals(info, WeatherCache.value)
        // Weather code 0 has a daytime gradient; code 4 has none.
        assertNotNull(weatherGradient(0, true))
        assertNull(weatherGradient(4, true))
    }

    @Test
    fun updateOfferAbove171() {
        // A versionCode of 172 is above 171, so the offer appears.
        backend.thirdParty["version"] = """{"versionCode":172,"versionName":"1.7.2"}"""
        var phone = Phone().launch()
        phone.waitFor("업데이트 있어요", 30.0)
        phone.tap("나중에")
        phone.waitFor("계속하기")
        // Destroys the activity so the next launch builds a new one.
        phone.controller.pause().stop().destroy()

        phone = Phone().launch()
        phone.waitFor("지금 업데이트", 30.0)
        // An earlier update's archive is still there: the new one must not be saved beside it.
        val app = RuntimeEnvironment.getApplication()
        val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.apply { mkdirs() }
        File(downloads, "sag-messenger.apk").writeText("earlier update")
        phone.tap("지금 업데이트")
        // Exactly one download was enqueued, even though an earlier archive was present.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        // The served file is fetched, then refused by the signature check and deleted.
        assertTrue(ShadowToast.showedToast("업데이트 파일을 확인할 수 없습니다."))
        // Both the earlier archive and the refused download are gone.
        assertEquals(emptyList<String>(), downloads.list()!!.toList())
        phone.waitFor("로그인 유지")
        phone.controller.pause().stop().destroy()

        // At 171 there is no offer, so this launch reaches the login screen.
        backend.thirdParty["version"] = """{"versionCode":171,"versionName":"1.7.1"}"""
        phone = Phone().launch()
        phone.waitFor("로그인 유지", 30.0)
    }
}
