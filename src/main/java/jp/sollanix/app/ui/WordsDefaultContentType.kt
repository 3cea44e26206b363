package jp.sollanix.app.ui

/**
 * Returns null for every entry, so all rows share one content type.
 */
private val WordsDefaultContentType: (Any) -> Any? = { null }
