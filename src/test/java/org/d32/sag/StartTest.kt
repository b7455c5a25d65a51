/*
 * Launches the app against a local backend that is started before each test and shut down after
 * it, and checks that the splash comes first, then the startup screen, then login.
 */
package org.d32.sag

import org.d32.sag.backend.Backend
import org.d32.sag.phone.Phone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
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
class StartTest {
    private val backend = Backend()

    @Before
    fun setUp() {
        backend.start()
        backend.pointAppHere()
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun splashThenStartupScreenThenLogin() {
        // Launched with settle = false so the splash text can be checked before the test waits for
        // the app to move past it.
        val phone = Phone().launch(settle = false)
        assertTrue(phone.screenText().toString(), phone.shows("불러오는 중..."))
        phone.waitFor("계속하기")
        phone.tap("계속하기")
        phone.waitFor("로그인 유지")
    }
}
