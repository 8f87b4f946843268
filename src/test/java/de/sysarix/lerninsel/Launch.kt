/*
 * Opens the app for manual use: a SchoolServer on fixed port 8443, MainActivity built by
 * Robolectric, and a desktop window showing its content. Headless mode is switched off first so
 * the window can open. application blocks until the window closes, and then the server is stopped.
 */
package de.sysarix.lerninsel

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: the host's part. Robolectric stands in for Android, a Compose desktop window shows MainActivity. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun show() {
        AndroidKeyStoreStandIn.install()
        val server = SchoolServer(8443)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.setProperty("java.awt.headless", "false")
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "Lerninsel") { activity.content!!() }
        }
        server.stop()
    }
}
