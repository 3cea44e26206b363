package jp.sollanix.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** Signing in, registering, reopening signed in, signing out. */
class AuthTest : AppTest() {
    @Test
    fun signsInWithEmail() {
        signIn("mei@example.com")
        click("わたし")
        waitFor("mei")
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheServersMessage() {
        launch()
        type("ユーザー名またはメール", "mei")
        type("パスワード", "wrong")
        click("ログイン")
        waitFor("ユーザー名またはパスワードが違います。")
        // Editing a field clears the error.
        type("パスワード", "")
        compose.onNodeWithText("ユーザー名またはパスワードが違います。").assertDoesNotExist()
        click("ログイン")
        waitFor("ユーザー名とパスワードを入力してください。")
    }

    @Test
    fun registersANewAccountAndRefusesATakenName() {
        launch()
        click("アカウントを作る")
        type("ユーザー名", "lan")
        type("メールアドレス", "mei@example.com")
        type("パスワード", "secret1")
        click("登録する")
        waitFor("このメールアドレスは登録済みです。")
        type("メールアドレス", "lan@example.com")
        click("登録する")
        waitFor("今日のことば")
        click("わたし")
        waitFor("lan@example.com")
    }

    @Test
    fun reopensSignedInAndSignsOutWhenTheServerRejectsTheToken() {
        signIn()
        relaunch()
        waitFor("今日のことば")
        compose.onNodeWithText("ユーザー名またはメール").assertDoesNotExist()
        // A fresh server knows no token: `me` answers 401 and the app signs out.
        restartServer()
        relaunch()
        waitFor("ユーザー名またはメール")
    }

    @Test
    fun signsOutAndForgetsTheSession() {
        signIn()
        click("わたし")
        click("ログアウト")
        waitFor("ユーザー名またはメール")
        relaunch()
        waitFor("ユーザー名またはメール")
    }
}
