/*
 * Supplies a content-type function that returns null for any item.
 */
package jp.sollanix.app.ui

internal val WordsDefaultContentType: (Any) -> Any? = { null }
