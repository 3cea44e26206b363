package jp.sollanix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Starts the stand-in server from stubs/ on a free loopback port and points the app at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: Process
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Extra command-line options for the server, such as the offered update. */
    open val serverArgs: List<String> = emptyList()

    private var port = "0"

    @Before
    fun startServer() = startServer(serverArgs)

    /** A fresh server on the same port: new state, or other update options. */
    fun restartServer(args: List<String> = serverArgs) {
        server.destroy()
        server.waitFor()
        startServer(args)
    }

    private fun startServer(args: List<String>) {
        server = ProcessBuilder(listOf("python3", "stubs/biyori_server.py", "--port", port) + args)
            .redirectError(File("target/stub-server.log")).start()
        port = server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("biyori.server.url", "http://127.0.0.1:$port")
    }

    @After
    fun stopServer() {
        scenarios.forEach { it.close() }
        server.destroy()
    }

    fun launchIntent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    fun launch(intent: Intent = launchIntent()) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Closes the app and starts it again, with a new view model. */
    fun relaunch(intent: Intent = launchIntent()): ActivityScenario<MainActivity> {
        scenarios.removeLast().close()
        return launch(intent)
    }

    /** Waits for [count] or more nodes that match; prints the screen when they never come. */
    fun await(matcher: SemanticsMatcher, count: Int = 1) {
        try {
            compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size >= count }
        } catch (timeout: ComposeTimeoutException) {
            ShadowLog.stream = System.out
            val roots = compose.onAllNodes(isRoot())
            roots.fetchSemanticsNodes().indices.forEach { roots[it].printToLog("SCREEN") }
            throw timeout
        }
    }

    fun waitFor(text: String) = await(hasText(text))

    fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Clicks the first enabled clickable node with this text, or the one at [index]. */
    fun click(text: String, index: Int = 0) {
        val matcher = hasText(text) and hasClickAction() and isEnabled()
        await(matcher, index + 1)
        val node = compose.onAllNodes(matcher)[index]
        // The navigation bar and dialogs don't scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, value: String) {
        val matcher = hasText(label) and hasSetTextAction()
        await(matcher)
        val node = compose.onAllNodes(matcher)[0]
        runCatching { node.performScrollTo() }
        node.performTextReplacement(value)
    }

    /** Opens the app and signs in as the stand-in server's user. */
    fun signIn(identifier: String = "mei") {
        launch()
        type("ユーザー名またはメール", identifier)
        type("パスワード", "nihao123")
        click("ログイン")
        waitFor("今日のことば")
    }

    companion object {
        /** The stand-in server's words, in the order of their ids (stubs/seed.json). */
        val WORDS = "你好 谢谢 吃饭 朋友 喝茶 火车 飞机 地图 酒店 高兴 累 喜欢".split(" ")
    }
}
