/*
 * Renders MainActivity's first screen under Robolectric and saves it as a PNG, run as a plain
 * program rather than as part of the test suite. main runs LaunchScript through JUnitCore, prints
 * any failure traces and then exits with 0 or 1.
 */
package pt.veltetra.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.veltetra.app.data.Repository
import site.SiteApi
import java.io.File
import kotlin.system.exitProcess

/** The start: MainActivity under Robolectric, with the stand-ins of stubs/; not a test (run by LaunchMain). */
@RunWith(RobolectricTestRunner::class)
class LaunchScript {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun launch() = runSkikoComposeUiTest(Size(1080f, 2200f), Density(2.625f)) {
        // The SiteApi server is started and handed to Repository before the activity is built, so
        // the app uses it from the first screen on.
        Repository.api = SiteApi.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Makes waitForIdle also wait until Robolectric's main looper is idle.
        registerIdlingResource(MainLooperIdler)
        // The activity's content lambda is set into the Skiko test host, which does the drawing
        // and capture.
        setContent { activity.content!!() }
        waitForIdle()
        val png = File("target/first-screen.png").absoluteFile
        // Captures the root node, encodes it as PNG and writes it to target/first-screen.png.
        png.writeBytes(Image.makeFromBitmap(onRoot().captureToImage().asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        println("First screen of ${activity.javaClass.simpleName}: $png")
    }
}

object LaunchMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(LaunchScript::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric's main thread and the API stand-in's server thread are not daemons.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
