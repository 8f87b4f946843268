/*
 * Provides the shared harness for screen tests and a first tab test. Before each test, ScreenTest
 * installs AndroidKeyStoreStandIn and starts a SchoolServer, and it stops the server afterwards.
 * app builds MainActivity, composes the content the activity set, and hands the test its own Store
 * over the same activity. The helpers find nodes by visible text, wait up to ten seconds for text
 * to appear, and fill text fields by their labels.
 */
package de.sysarix.lerninsel

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MainActivity as the start builds it, its content composed, the server replacement on a free port. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    lateinit var server: SchoolServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = SchoolServer()
    }

    @After
    fun stop() = server.stop()

    fun app(test: ComposeUiTest.(Store) -> Unit) {
        // setup runs onCreate, which creates the app's Store and sets the content; that content is
        // then composed inside the test host. The test receives a second Store on the same
        // activity, and assertions on it rely on it seeing what the UI's Store saved.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            test(Store(activity))
        }
    }

    fun ComposeUiTest.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun ComposeUiTest.await(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { shows(text, substring) }

    fun ComposeUiTest.click(text: String, substring: Boolean = false) {
        // Editable fields also carry text, their label and their typed value, so they are
        // excluded. The match must also be unique, or onNode cannot act on it.
        val node = onNode(hasText(text, substring) and !hasSetTextAction())
        // Scrolling fails for nodes outside a scrollable container, such as the tabs, so that
        // failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets recomposition and launched effects settle before the next step.
        waitForIdle()
    }

    fun ComposeUiTest.type(label: String, text: String) {
        // Waits for the field first, since it may appear only after a tab switch or a login.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        val node = onNode(hasSetTextAction() and hasText(label))
        runCatching { node.performScrollTo() }
        node.performTextReplacement(text)
    }

    /**
     * Logs in through the Profile form. The default password is the name plus -pass, the same one
     * signIn uses.
     */
    fun ComposeUiTest.login(name: String, password: String = "$name-pass", expect: String = "Angemeldet als $name") {
        click("Profil")
        type("Serveradresse", server.url)
        type("Benutzername", name)
        type("Passwort", password)
        click("Anmelden")
        await(expect)
    }

    fun signIn(store: Store, name: String) = runBlocking { store.login(server.url, name, "$name-pass") }

    /** Runs work while the server holds its first request, and meanwhile points the store at another server. */
    fun switchServerDuring(store: Store, work: suspend Store.() -> Unit) = runBlocking {
        // The lock is taken on this thread and the work runs on the IO dispatcher, because the
        // sleep blocks runBlocking's own thread. await sits outside the synchronized block: the
        // work cannot finish until the lock is released, so awaiting inside would hang.
        synchronized(server) {
            async(Dispatchers.IO) { store.work() }.also {
                Thread.sleep(1_000)
                store.baseUrl = "https://localhost:1"
            }
        }.await()
    }
}

@OptIn(ExperimentalTestApi::class)
class AppTest : ScreenTest() {
    @Test
    fun tabsSwitchContent() = app {
        // On a fresh start and not logged in, there is no XP yet and the school tab asks for a
        // login.
        await("Level 1 · 0 XP · heute 0")
        click("Schule")
        await("Melde dich im Profil mit dem Zugang deiner Schule an.")
        click("Profil")
        await("Serveradresse")
        click("Lernen")
        await("SQL-Grundlagen")
    }
}
