/*
 * Drives the app's sign-up, login, remembered-session and logout flows on a Robolectric phone
 * against a local Backend, and checks RegisterViewModel and AuthRepository on their own. The
 * top-level helpers are shared with the other test classes. launchFresh clears a process flag,
 * launches, then passes the startup briefing. logInAs waits for the login screen before typing.
 * Each test instance starts its own Backend and points the app at it before any test code runs,
 * and tearDown shuts it down.
 */
package org.d32.sag

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.d32.sag.backend.Backend
import org.d32.sag.data.api.AuthApi
import org.d32.sag.data.repo.AuthRepository
import org.d32.sag.phone.Phone
import org.d32.sag.ui.login.RegisterViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.util.ReflectionHelpers
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json

/** The app's container, as the running process holds it. */
internal val sagApp: SagApp get() = RuntimeEnvironment.getApplication() as SagApp

/** A new process: the splash shows its startup briefing again, then "계속하기" goes on. */
internal fun launchFresh(): Phone {
    // Clearing this static flag by reflection makes a launch in the same JVM show the briefing
    // again; otherwise pastStartup would wait for a "계속하기" that never appears.
    ReflectionHelpers.setStaticField(Class.forName("org.d32.sag.MainActivityKt"), "startupScreenShownThisProcess", false)
    return Phone().launch().pastStartup()
}

/** Goes on from the startup briefing that a new process shows. */
internal fun Phone.pastStartup(): Phone = apply { waitFor("계속하기", 30.0); tap("계속하기") }

/**
 * Waits for "로그인 유지" as the sign that the login form is shown; the default password is the one the
 * sign-up flow below registers.
 */
internal fun Phone.logInAs(email: String, password: String = "password1") {
    waitFor("로그인 유지")
    type("이메일", email)
    type("비밀번호", password)
    tap("로그인")
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = Phone.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class AuthTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Backend that is already
     * started and set as the app's server.
     */
    private val backend = Backend().start().apply { pointAppHere() }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun registerLogInRememberedRestartAndLogOut() {
        val phone = launchFresh()
        phone.waitFor("로그인 유지")
        phone.tap("회원가입")
        phone.type("영문 이름", "홍길동")
        phone.type("이메일", "hong@x.kr")
        phone.type("비밀번호", "password1")
        phone.type("비밀번호 확인", "password1")
        phone.tap("회원가입")
        // A Hangul name is refused on the client and the form stays open, so the English name can
        // be typed into the same field.
        phone.waitFor("이름은 영문으로 입력해주세요")
        phone.type("영문 이름", "Hong Gildong")
        // A valid sign-up returns to the login screen, where logInAs next waits for "로그인 유지".
        phone.tap("회원가입")
        phone.logInAs("hong@x.kr", "wrong-password")
        // A wrong password keeps the login form, so the second logInAs can run on the same screen.
        phone.waitFor("이메일 또는 비밀번호가 올바르지 않습니다.")
        phone.logInAs("hong@x.kr")
        phone.waitFor("대화가 없습니다")

        // The session was remembered, so the restarted app goes past login straight to the empty
        // chat list.
        val again = phone.restart().pastStartup()
        again.waitFor("대화가 없습니다")
        // Tapping "⟳" leads back to login and must also clear the stored token, as the assertNull
        // checks.
        again.tap("⟳")
        again.waitFor("로그인 유지")
        assertNull(sagApp.container.tokenStore.token)
    }

    @Test
    fun unrememberedOrRefusedSessionStartsAtLogin() {
        ChatUser(backend, "lee")
        val phone = launchFresh()
        phone.waitFor("로그인 유지")
        // Unchecking the box is confirmed by its "☐" label before logging in.
        phone.tap("로그인 유지")
        phone.waitFor("☐ 로그인 유지")
        phone.logInAs("lee@x.kr")
        phone.waitFor("대화가 없습니다")

        // Without "remember", the restart lands on login again.
        val second = phone.restart().pastStartup()
        second.logInAs("lee@x.kr")
        second.waitFor("대화가 없습니다")
        // The server ends the stored session (as an expiry would); the next start must not use it.
        val token = sagApp.container.tokenStore.token!!
        // Logs out through plain HTTP with the app's own token, so the app learns of it only when
        // it next checks the session.
        OkHttpClient().newCall(Request.Builder().url(backend.apiUrl + "auth.php?action=logout").header("X-Auth-Token", token)
            .post("".toRequestBody()).build()).execute().close()
        second.restart().pastStartup().waitFor("로그인 유지")
        assertNull(sagApp.container.tokenStore.token)
    }

    @Test
    fun registerChecksStopAtTheFirstFault() {
        val vm = RegisterViewModel(sagApp.container.authRepository)
        fun check(name: String, password: String, confirm: String, expected: String) {
            vm.name = name; vm.email = "a@x.kr"; vm.password = password; vm.passwordConfirm = confirm
            // The callback fails the test if a request is made, so each case must be refused
            // before anything is sent.
            vm.register { throw AssertionError("no request expected") }
            assertEquals(expected, vm.errorMessage)
        }
        // A short password is reported first, even though the name "Hong" is valid.
        check("Hong", "short", "short", "이름, 이메일을 입력하고 비밀번호는 8자 이상으로 설정하세요.")
        // Periods in "J.R. Smith" are refused. Spaces, apostrophes and hyphens in the next case
        // pass, so that case reaches the password-match check.
        check("J.R. Smith", "password1", "password1", "이름은 영문으로 입력해주세요. (예: Hong Gildong)")
        check("  O'Neil-Kim ", "password1", "password2", "비밀번호가 일치하지 않습니다.")
    }

    @Test
    fun validateSessionDropsOnlyARefusedToken() = runBlocking {
        // Prepares the device because this test builds the repository directly and never launches
        // the app.
        Phone.prepareDevice()
        val server = MockWebServer().apply { start() }
        val api = Retrofit.Builder().baseUrl(server.url("/api/"))
            .addConverterFactory(Json.asConverterFactory("application/json".toMediaType())).build().create(AuthApi::class.java)
        val store = sagApp.container.tokenStore
        val repo = AuthRepository(api, store, sagApp.container.chatSocket)
        store.saveSession("t1", 7, remember = true)
        // A 500 is not a refusal: validateSession returns true and keeps token "t1".
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(repo.validateSession())
        assertEquals("t1", store.token)
        // A 403 is a refusal: the session is dropped, and the token is null afterwards.
        server.enqueue(MockResponse().setResponseCode(403))
        assertFalse(repo.validateSession())
        assertNull(store.token)
        // With no token stored it returns false, and no response is queued for it.
        assertFalse(repo.validateSession())
        // The error field of a 401 body becomes the failure's message.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"틀렸어요"}"""))
        assertEquals("틀렸어요", repo.login("a@x.kr", "x").exceptionOrNull()?.message)
        server.shutdown()
    }
}
