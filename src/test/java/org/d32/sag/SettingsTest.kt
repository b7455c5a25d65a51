/*
 * One test changes the chat scale and theme through the settings screens. It checks that the
 * conversations list is drawn in the rose preset, and that the choices survive an app restart. The
 * other checks the emoticon size limits and the theme fallback directly on the container, without
 * screens.
 */
package org.d32.sag

import org.d32.sag.backend.Backend
import org.d32.sag.phone.Phone
import androidx.compose.ui.graphics.toArgb
import org.d32.sag.ui.theme.chatColorsFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class SettingsTest {
    private val backend = Backend().start().apply { pointAppHere() }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun settingsChangeAndAreKeptAfterARestart() {
        ChatUser(backend, "park")
        val phone = launchFresh()
        phone.logInAs("park@x.kr")
        phone.waitFor("대화가 없습니다")
        phone.tap("설정")
        phone.waitFor("대화 화면 배율")
        phone.type("대화 화면 배율", "1.5")
        // Typing 1.5 shows up as 150%.
        phone.waitFor("150%")
        phone.tap("보통 (1.5배)")
        // The label pairs 195dp with 150%, that is 130dp × 1.5.
        phone.waitFor("195dp (150%)")
        phone.tap("로즈")
        // The chosen preset reaches every screen: the conversations list is drawn in it.
        phone.back()
        phone.waitFor("대화가 없습니다")
        assertEquals(chatColorsFor("rose").bg.toArgb(), mostCommonColour(phone.shot("target/settings-rose-list.png")))
        phone.tap("설정")
        // With the dark chat theme on, the light preset 로즈 is no longer offered.
        phone.tap("대화 화면 다크 테마")
        assertFalse(phone.shows("로즈"))

        // A restart drops the screens, so what follows can only come from saved settings.
        val again = phone.restart().pastStartup()
        again.waitFor("대화가 없습니다")
        again.tap("설정")
        again.waitFor("195dp (150%)")
        assertTrue("150%" in again.screenText())
        assertFalse(again.shows("로즈"))
        again.tap("대화 화면 다크 테마")
        val lines = again.screenText()
        // The line right after the [선택됨] marker names the chosen preset, so turning dark off must
        // show 로즈 as still selected.
        assertEquals("로즈", lines[lines.indexOf("[선택됨]") + 1])
    }

    @Test
    fun emoticonSizeIsPinnedAndAnUnknownThemeIsPurple() {
        val c = sagApp.container
        c.updateEmoticonSizeDp(40)
        // Sizes are clamped: 40 is raised to 80 and 500 is lowered to 320.
        assertEquals(80, c.emoticonSizeDp)
        c.updateEmoticonSizeDp(500)
        assertEquals(320, c.appSettings.emoticonSizeDp)
        // An unknown theme id falls back to the purple colours.
        assertEquals("purple", chatColorsFor("gone").id)
    }
}
