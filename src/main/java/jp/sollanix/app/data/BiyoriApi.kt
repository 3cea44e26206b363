/*
 * Wraps a JSON-over-HTTP learning API: each public suspend method builds a path, an optional form
 * body and a bearer token, hands them to the private request helper on Dispatchers.IO, and maps
 * the returned JSONObject into model types through the parse helpers. request opens an
 * HttpURLConnection against the trimmed base URL, turns any non-2xx status into an ApiException,
 * and returns an empty JSONObject only for calls that allow an empty body. Required fields are
 * read with getX, so a missing one throws JSONException, while optional ones use optX defaults.
 * The class holds no state besides baseUrl, and the token that login or register returns must be
 * passed to each later call.
 */
package jp.sollanix.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BiyoriApi(baseUrl: String) {
    /**
     * Trailing slashes are stripped because every path starts with "/", so a base of "x/app//"
     * plus "/api/v1/me" joins as "x/app/api/v1/me" with no doubled slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /**
     * Sends no token, since the session token is what this call produces; the response must hold
     * both "token" and a "user" object, or parseSession throws.
     */
    suspend fun login(identifier: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        val json = request(
            method = "POST",
            path = "/api/v1/auth/login",
            form = mapOf("identifier" to identifier, "password" to password),
        )
        parseSession(json)
    }

    /**
     * Works like login but posts three fields to the register endpoint and returns a session in
     * the same shape.
     */
    suspend fun register(username: String, email: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        val json = request(
            method = "POST",
            path = "/api/v1/auth/register",
            form = mapOf("username" to username, "email" to email, "password" to password),
        )
        parseSession(json)
    }

    /**
     * Requires a "user" object in the response; a missing one throws JSONException rather than
     * returning a partial user.
     */
    suspend fun me(token: String): BiyoriUser = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/v1/me", token = token).getJSONObject("user")
        parseUser(json)
    }

    suspend fun daily(token: String): WordEntry = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/v1/daily", token = token).getJSONObject("entry")
        parseEntry(json)
    }

    suspend fun entries(
        query: String,
        token: String,
        categorySlug: String = "",
        tagSlug: String = "",
        page: Int = 1,
    ): EntryPage = withContext(Dispatchers.IO) {
        // All three filters are always sent, so a blank slug goes out as an empty value, and the
        // page is clamped to at least 1, so page 0 or -3 requests page 1.
        val path = "/api/v1/entries?q=${query.urlEncode()}&category=${categorySlug.urlEncode()}&tag=${tagSlug.urlEncode()}&page=${page.coerceAtLeast(1)}"
        val json = request("GET", path, token = token)
        val entries = json.getJSONArray("entries")
        // hasMore and page come straight from the server rather than from the requested page or
        // the entry count.
        EntryPage(
            entries = (0 until entries.length()).map { index -> parseEntry(entries.getJSONObject(index)) },
            total = json.getInt("total"),
            page = json.getInt("page"),
            hasMore = json.getBoolean("has_more"),
        )
    }

    /**
     * Both "categories" and "tags" arrays are required; each element goes through the same
     * parseTaxonomy mapping.
     */
    suspend fun taxonomy(token: String): TaxonomyCatalog = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/v1/taxonomy", token = token)
        val categories = json.getJSONArray("categories")
        val tags = json.getJSONArray("tags")
        TaxonomyCatalog(
            categories = (0 until categories.length()).map { index -> parseTaxonomy(categories.getJSONObject(index)) },
            tags = (0 until tags.length()).map { index -> parseTaxonomy(tags.getJSONObject(index)) },
        )
    }

    suspend fun entryDetail(token: String, magicId: String, recordHistory: Boolean = true): EntryDetail = withContext(Dispatchers.IO) {
        // magicId is URL-encoded as a path segment, and recordHistory becomes "1" or "0" in the
        // history query parameter.
        val json = request("GET", "/api/v1/entries/${magicId.urlEncode()}?history=${if (recordHistory) "1" else "0"}", token = token)
        val examples = json.getJSONArray("examples")
        val sources = json.getJSONArray("sources")
        // Of the arrays read here only audio_clips may be absent; it falls back to an empty array
        // so the clip list becomes empty, while missing examples, sources, related or collections
        // throw.
        val audioClips = json.optJSONArray("audio_clips") ?: JSONArray()
        val related = json.getJSONArray("related")
        val collections = json.getJSONArray("collections")
        // personal is null when the response has no "personal" object; inside it, only "favorite"
        // is required and the other fields fall back to optX defaults, for example interval_days
        // to 0.
        EntryDetail(
            entry = parseEntry(json.getJSONObject("entry")),
            examples = (0 until examples.length()).map { index ->
                val value = examples.getJSONObject(index)
                // id, chinese and japanese are required; the optString fields become empty strings
                // when absent.
                ExampleSentence(
                    id = value.getLong("id"),
                    chinese = value.getString("chinese"),
                    japanese = value.getString("japanese"),
                    pinyin = value.optString("pinyin"),
                    focusText = value.optString("focus_text"),
                    usageNote = value.optString("usage_note"),
                    sourceUrl = value.optString("source_url"),
                )
            },
            sources = (0 until sources.length()).map { index ->
                val value = sources.getJSONObject(index)
                SourceReference(
                    id = value.getLong("id"),
                    title = value.getString("title"),
                    url = value.optString("url"),
                    platform = value.optString("platform"),
                    author = value.optString("author"),
                    notes = value.optString("notes"),
                )
            },
            audioClips = (0 until audioClips.length()).map { index ->
                val value = audioClips.getJSONObject(index)
                // Unlike sources, an audio clip needs a url as well as a title, and its mime type
                // is optional.
                OriginalAudioClip(
                    id = value.getLong("id"),
                    title = value.getString("title"),
                    url = value.getString("url"),
                    mimeType = value.optString("mime_type"),
                )
            },
            related = (0 until related.length()).map { index ->
                parseEntry(related.getJSONObject(index))
            },
            personal = json.optJSONObject("personal")?.let { value ->
                EntryPersonal(
                    favorite = value.getBoolean("favorite"),
                    noteMarkdown = value.optString("note_markdown"),
                    learningState = value.optString("learning_state"),
                    intervalDays = value.optInt("interval_days"),
                    dueDate = value.optString("due_date"),
                    viewCount = value.optInt("view_count"),
                    lastReadAt = value.optString("last_read_at"),
                )
            },
            collections = (0 until collections.length()).map { index ->
                parseCollection(collections.getJSONObject(index))
            },
        )
    }

    suspend fun personalEntries(token: String, view: String, page: Int = 1): PersonalEntryList = withContext(Dispatchers.IO) {
        // The view string is URL-encoded and the page clamped to at least 1, as in entries; the
        // returned view is the server's echo.
        val json = request("GET", "/api/v1/learn/entries?view=${view.urlEncode()}&page=${page.coerceAtLeast(1)}", token = token)
        val entries = json.getJSONArray("entries")
        PersonalEntryList(
            view = json.getString("view"),
            total = json.getInt("total"),
            page = json.getInt("page"),
            hasMore = json.getBoolean("has_more"),
            entries = (0 until entries.length()).map { index -> parseEntry(entries.getJSONObject(index)) },
        )
    }

    suspend fun collections(token: String): List<CollectionSummary> = withContext(Dispatchers.IO) {
        val collections = request("GET", "/api/v1/learn/collections", token = token).getJSONArray("collections")
        (0 until collections.length()).map { index -> parseCollection(collections.getJSONObject(index)) }
    }

    suspend fun collection(token: String, id: Long): CollectionDetail = withContext(Dispatchers.IO) {
        // The numeric id goes into the path unencoded; the response must carry id, name and an
        // entries array.
        val json = request("GET", "/api/v1/learn/collections/$id", token = token)
        val entries = json.getJSONArray("entries")
        CollectionDetail(
            id = json.getLong("id"),
            name = json.getString("name"),
            entries = (0 until entries.length()).map { index -> parseEntry(entries.getJSONObject(index)) },
        )
    }

    suspend fun setFavorite(token: String, entryId: Long, favorite: Boolean) {
        // The boolean travels as "1" or "0", the same encoding used for history and truth answers.
        postEmpty(token, "/api/v1/learn/entries/$entryId/favorite", mapOf("favorite" to if (favorite) "1" else "0"))
    }

    suspend fun saveNote(token: String, entryId: Long, note: String) {
        postEmpty(token, "/api/v1/learn/entries/$entryId/note", mapOf("note" to note))
    }

    /**
     * Posts to the same endpoint and field that startLearning uses, with a caller-chosen state
     * instead of the fixed "learning".
     */
    suspend fun setLearningState(token: String, entryId: Long, state: String) {
        postEmpty(token, "/api/v1/learn/entries/$entryId/state", mapOf("state" to state))
    }

    suspend fun clearHistory(token: String) {
        // postEmpty's default emptyMap is still non-null, so request sets the form content type
        // and writes an empty body on this POST.
        postEmpty(token, "/api/v1/learn/history/clear")
    }

    suspend fun deleteHistoryEntry(token: String, entryId: Long) {
        postEmpty(token, "/api/v1/learn/history/$entryId/delete")
    }

    suspend fun createCollection(token: String, name: String) {
        postEmpty(token, "/api/v1/learn/collections", mapOf("name" to name))
    }

    suspend fun addCollectionEntry(token: String, collectionId: Long, entryId: Long) {
        // The two ids go in the form body here, whereas removeCollectionEntry puts them in the
        // path.
        postEmpty(token, "/api/v1/learn/collections/add", mapOf("collection_id" to collectionId.toString(), "entry_id" to entryId.toString()))
    }

    suspend fun removeCollectionEntry(token: String, collectionId: Long, entryId: Long) {
        postEmpty(token, "/api/v1/learn/collections/$collectionId/remove/$entryId")
    }

    suspend fun deleteCollection(token: String, collectionId: Long) {
        postEmpty(token, "/api/v1/learn/collections/$collectionId/delete")
    }

    suspend fun quiz(token: String, entryId: Long, mode: String): QuizQuestion = withContext(Dispatchers.IO) {
        // shown_entry_id falls back to 0 and the text fields to empty strings when the server
        // omits them for a given mode.
        val json = request("GET", "/api/v1/learn/quiz/$entryId?mode=${mode.urlEncode()}", token = token)
        val options = json.getJSONArray("options")
        QuizQuestion(
            mode = json.getString("mode"),
            entry = parseEntry(json.getJSONObject("entry")),
            shownEntryId = json.optLong("shown_entry_id"),
            shownMeaning = json.optString("shown_meaning"),
            sentence = json.optString("sentence"),
            options = (0 until options.length()).map { index -> parseEntry(options.getJSONObject(index)) },
        )
    }

    suspend fun submitQuiz(
        token: String,
        entryId: Long,
        mode: String,
        selectedEntryId: Long = 0L,
        shownEntryId: Long = 0L,
        truthAnswer: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        // Only "truth" mode sends the shown id and a "1"/"0" answer; every other mode sends just
        // the selected entry id, so the defaults of 0 and false matter only for fields that are
        // not sent.
        val form = if (mode == "truth") {
            mapOf("mode" to mode, "shown" to shownEntryId.toString(), "answer" to if (truthAnswer) "1" else "0")
        } else {
            mapOf("mode" to mode, "selected" to selectedEntryId.toString())
        }
        // The result is the server's "correct" flag; a response without it throws JSONException.
        request("POST", "/api/v1/learn/quiz/$entryId", form, token).getBoolean("correct")
    }

    suspend fun learningToday(token: String): LearningPlan = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/v1/learn/today", token = token)
        // stats, counts, settings and items are all required, and every numeric field inside them
        // is read with getInt, so any missing key fails the whole plan.
        val stats = json.getJSONObject("stats")
        val counts = json.getJSONObject("counts")
        val settings = json.getJSONObject("settings")
        val items = json.getJSONArray("items")
        LearningPlan(
            stats = LearningStats(
                todayDone = stats.getInt("today_done"),
                todayTotal = stats.getInt("today_total"),
                todayReviews = stats.getInt("today_reviews"),
                weekReviews = stats.getInt("week_reviews"),
                correct = stats.getInt("correct"),
                incorrect = stats.getInt("incorrect"),
                weak = stats.getInt("weak"),
                streakDays = stats.getInt("streak_days"),
            ),
            counts = LearningCounts(
                favorites = counts.getInt("favorites"),
                history = counts.getInt("history"),
                notes = counts.getInt("notes"),
                learning = counts.getInt("learning"),
                due = counts.getInt("due"),
                mastered = counts.getInt("mastered"),
            ),
            settings = LearningSettings(
                dailyNewLimit = settings.getInt("daily_new_limit"),
                dailyReviewLimit = settings.getInt("daily_review_limit"),
                dailyWeakLimit = settings.getInt("daily_weak_limit"),
            ),
            items = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // Each item needs kind, status, reason and a full entry object that parseEntry
                // accepts.
                DailyStudyItem(
                    kind = item.getString("kind"),
                    status = item.getString("status"),
                    reason = item.getString("reason"),
                    entry = parseEntry(item.getJSONObject("entry")),
                )
            },
        )
    }

    suspend fun reviewEntry(token: String, entryId: Long, rating: String) {
        withContext(Dispatchers.IO) {
            // Calls request directly with allowEmpty, which has the same effect as postEmpty with
            // a form.
            request("POST", "/api/v1/learn/review/$entryId", mapOf("rating" to rating), token, allowEmpty = true)
        }
    }

    suspend fun startLearning(token: String, entryId: Long) {
        withContext(Dispatchers.IO) {
            request("POST", "/api/v1/learn/entries/$entryId/state", mapOf("state" to "learning"), token, allowEmpty = true)
        }
    }

    suspend fun skipDailyItem(token: String, entryId: Long) {
        withContext(Dispatchers.IO) {
            // emptyMap is non-null, so an empty form body is still written with the POST.
            request("POST", "/api/v1/learn/today/$entryId/skip", emptyMap(), token, allowEmpty = true)
        }
    }

    suspend fun saveLearningSettings(token: String, settings: LearningSettings) {
        withContext(Dispatchers.IO) {
            request(
                "POST",
                "/api/v1/learn/settings",
                mapOf(
                    "new_limit" to settings.dailyNewLimit.toString(),
                    "review_limit" to settings.dailyReviewLimit.toString(),
                    "weak_limit" to settings.dailyWeakLimit.toString(),
                ),
                token,
                allowEmpty = true,
            )
        }
    }

    suspend fun logout(token: String) {
        withContext(Dispatchers.IO) {
            // Sends no form, so unlike postEmpty calls this POST carries no Content-Type and no
            // body.
            request("POST", "/api/v1/auth/logout", token = token, allowEmpty = true)
        }
    }

    suspend fun latestAndroidUpdate(): AndroidUpdate = withContext(Dispatchers.IO) {
        // Sent without a token; apk_url is resolved against the base URL so a relative path from
        // the server becomes a full URL.
        val json = request("GET", "/api/v1/app/android/latest")
        AndroidUpdate(
            latestVersionCode = json.getInt("latest_version_code"),
            latestVersionName = json.getString("latest_version_name"),
            minimumSupportedVersionCode = json.getInt("minimum_supported_version_code"),
            apkUrl = absoluteUrl(json.getString("apk_url")),
            releaseNotes = json.optString("release_notes"),
        )
    }

    /**
     * Shared by the write calls that ignore the response; allowEmpty lets a blank 2xx body
     * succeed, and any returned JSON is discarded.
     */
    private suspend fun postEmpty(
        token: String,
        path: String,
        form: Map<String, String> = emptyMap(),
    ) {
        withContext(Dispatchers.IO) {
            request("POST", path, form, token, allowEmpty = true)
        }
    }

    /**
     * A blocking call; every caller in this class wraps it in withContext(Dispatchers.IO). It
     * throws ApiException for a non-2xx status or for a blank body when allowEmpty is false, and
     * JSONException when the body is not a JSON object.
     */
    private fun request(
        method: String,
        path: String,
        form: Map<String, String>? = null,
        token: String? = null,
        allowEmpty: Boolean = false,
    ): JSONObject {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds to wait for
                // data.
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                // With a null token no Authorization header is set, which the update check relies
                // on.
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            if (form != null) {
                // Keys and values are form-encoded and joined with "&", so mapOf("note" to "a
                // b&c") becomes "note=a+b%26c".
                val body = form.entries.joinToString("&") { (key, value) ->
                    "${key.urlEncode()}=${value.urlEncode()}"
                }
                // doOutput is set before outputStream is requested; the body is written and the
                // stream closed before responseCode is read.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                connection.outputStream.use { output -> output.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode completes the exchange, so the status is known before the code
            // picks which stream to read.
            val code = connection.responseCode
            // Error statuses are read from errorStream, which can be null; the safe-call chain
            // then turns that into an empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The error details come from a nested "error" object; a blank code becomes
                // "request_failed" and a blank message becomes the fixed fallback, so a 404 with
                // {"error":{"code":"not_found"}} yields ApiException(404, "not_found", fallback
                // message).
                val error = text.takeIf { it.isNotBlank() }?.let(::JSONObject)?.optJSONObject("error")
                throw ApiException(
                    statusCode = code,
                    errorCode = error?.optString("code").orEmpty().ifBlank { "request_failed" },
                    message = error?.optString("message").orEmpty().ifBlank { "通信に失敗しました。" },
                )
            }
            // A 2xx reply with a blank body, such as a 204, is accepted only when allowEmpty is
            // true; otherwise it raises empty_response with the status code.
            if (text.isBlank()) {
                if (allowEmpty) return JSONObject()
                throw ApiException(code, "empty_response", "サーバーから応答がありませんでした。")
            }
            return JSONObject(text)
        } finally {
            // disconnect runs in finally, so the connection is released on success, on
            // ApiException and on parse errors alike.
            connection.disconnect()
        }
    }

    /**
     * Uses form encoding, so spaces become "+" in both query strings and path segments built with
     * it.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    /**
     * The base gets a trailing slash so relative paths append to it: with base "x/app",
     * "files/a.apk" resolves to "x/app/files/a.apk", while a path starting with "/" replaces the
     * base path and an absolute URL is kept as given.
     */
    private fun absoluteUrl(path: String): String = URL(URL("$baseUrl/"), path).toString()

    private fun parseSession(json: JSONObject): AuthSession = AuthSession(
        token = json.getString("token"),
        user = parseUser(json.getJSONObject("user")),
    )

    private fun parseUser(json: JSONObject): BiyoriUser = BiyoriUser(
        id = json.getLong("id"),
        username = json.getString("username"),
        email = json.getString("email"),
        isAdmin = json.getBoolean("is_admin"),
    )

    /**
     * category is a required object, while a missing tags array gives an empty list; the text
     * fields aliases, body_markdown and scene default to empty strings.
     */
    private fun parseEntry(json: JSONObject): WordEntry {
        val category = json.getJSONObject("category")
        val tags = json.optJSONArray("tags")
        return WordEntry(
            id = json.getLong("id"),
            magicId = json.getString("magic_id"),
            simplified = json.getString("simplified"),
            traditional = json.getString("traditional"),
            pinyin = json.getString("pinyin"),
            japaneseGloss = json.getString("japanese_gloss"),
            excerpt = json.getString("excerpt"),
            aliases = json.optString("aliases"),
            bodyMarkdown = json.optString("body_markdown"),
            scene = json.optString("scene"),
            categoryName = category.getString("name"),
            categorySlug = category.getString("slug"),
            tags = tags?.let { values ->
                (0 until values.length()).map { index -> parseTaxonomy(values.getJSONObject(index)) }
            }.orEmpty(),
        )
    }

    /**
     * entry_count is optional here and falls back to 0, while description falls back to an empty
     * string.
     */
    private fun parseTaxonomy(json: JSONObject): TaxonomyItem = TaxonomyItem(
        id = json.getLong("id"),
        name = json.getString("name"),
        slug = json.getString("slug"),
        description = json.optString("description"),
        entryCount = json.optInt("entry_count"),
    )

    /**
     * Unlike parseTaxonomy, entry_count is required for a collection, and only created_at may be
     * missing.
     */
    private fun parseCollection(json: JSONObject): CollectionSummary = CollectionSummary(
        id = json.getLong("id"),
        name = json.getString("name"),
        entryCount = json.getInt("entry_count"),
        createdAt = json.optString("created_at"),
    )
}
