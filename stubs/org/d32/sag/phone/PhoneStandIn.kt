/*
 * STAND-IN — not part of the app. The start: runs the real app (SagApp and MainActivity from the
 * manifest) under Robolectric, which stands in for Android here, against the backend replacement,
 * and plays a user's script on it. Not a test (its name keeps plain `mvn test` from running it):
 *
 *   mvn -q test -Dtest=PhoneStandIn -Dscript=path/to/script.txt -Dsurefire.failIfNoSpecifiedTests=false
 *
 * With -Dsag.backend=http://127.0.0.1:8080 the app talks to a standalone backend replacement
 * (two runs against one are two users); without it one runs in-process for this run.
 *
 * The script has one step a line; blank lines and lines starting with # are skipped; "double
 * quotes" keep spaces inside one argument. `pick` looks a relative file name up next to the script,
 * then in the working directory (the project folder); `shot` writes under the working directory.
 *   tap TEXT              taps the node showing TEXT (text or content description), or the
 *                         switch or button that TEXT labels
 *   tapat X Y             taps the point X, Y of the screen, in the pixels of a `shot`
 *   longpress TEXT        long-presses it
 *   type LABEL TEXT       sets the text of the field with that label or placeholder, or that
 *                         holds LABEL (a slider labelled so is set to the number TEXT)
 *   back                  the back key
 *   restart               closes the app and starts it again as a new process, its data kept
 *   waitfor TEXT [SECS]   lets the app run until TEXT shows (default 15 s)
 *   pick FILE MIME        answers the open system picker with FILE
 *   location LAT LON      the device's location (GPS and network)
 *   shot FILE.png         saves a screenshot
 *   screen                prints the screen again
 * After each step the text on screen is printed; a step that can't be done fails the run with its line.
 */
package org.d32.sag.phone

import java.io.File
import org.d32.sag.backend.Backend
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
class PhoneStandIn {

    @Test
    fun run() {
        val path = System.getProperty("script")?.takeIf { it.isNotBlank() }
            ?: throw AssertionError("스크립트가 없습니다: -Dscript=파일")
        val script = File(path).absoluteFile
        if (!script.isFile) throw AssertionError("스크립트 파일이 없습니다: $script")

        val standalone = System.getProperty("sag.backend")?.takeIf { it.isNotBlank() }
        val backend = if (standalone == null) Backend().start(0) else null
        try {
            val settings = backend?.appProperties() ?: Phone.propertiesFor(standalone!!)
            settings.forEach { (key, value) -> System.setProperty(key, value) }
            println("(백엔드: ${standalone ?: backend!!.url()})")

            Phone(baseDir = script.parentFile).launch().run(script.readLines())
        } finally {
            backend?.shutdown()
        }
    }
}
