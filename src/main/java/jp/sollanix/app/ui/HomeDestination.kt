/*
 * Four home destinations, each pairing a Japanese label with a one-character mark.
 */
package jp.sollanix.app.ui

internal enum class HomeDestination(val label: String, val mark: String) {
    Today("今日", "日"),
    Learn("学ぶ", "習"),
    Words("ことば帖", "語"),
    Account("わたし", "私")
}
