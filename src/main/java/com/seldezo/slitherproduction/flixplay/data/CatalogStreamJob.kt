package com.seldezo.slitherproduction.flixplay.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Catalog synchronization for one server and kind.
 *
 * - stream: the category JSON is read token-by-token, so at most one batch (see
 *   [DEFAULT_BATCH_SIZE]) of records is held in memory;
 * - write: every batch is one transaction over one compiled statement, bound positionally;
 * - publish: staging rows replace the catalog rows with a single INSERT OR REPLACE...SELECT in one
 *   transaction, so a failed or cancelled download leaves the previous catalog in place.
 *
 * Cancellation is cooperative: [cancelled] is checked between records and aborts with code
 * CANCELLED. [progress] is the number of records written to staging; [writeMs] and [commitMs]
 * carry the time spent in each stage.
 */
internal class CatalogStreamJob(
    private val db: SQLiteDatabase,
    private val serverId: String,
    private val kind: String,
    private val categories: Map<String, String>,
    private val batchSize: Int = DEFAULT_BATCH_SIZE
) {
    /**
     * Batches of 500 or fewer get the smaller commit cache (6000 KB); larger batches get 16000 KB.
     */
    private val commitCacheKb =
        if (batchSize <= LOW_MEMORY_BATCH_SIZE) LOW_MEMORY_COMMIT_CACHE_KB else COMMIT_CACHE_KB
    val cancelled = AtomicBoolean(false)
    val progress = AtomicInteger(0)
    private val movies = kind == "vodMovies"
    /** Parsed, not yet written — flushed in batches to keep write transactions short. */
    private val batch = ArrayList<JSONObject>(batchSize)
    private var insert: SQLiteStatement? = null

    /** Wall time spent writing staging rows and committing them. */
    var writeMs: Long = 0
        private set
    var commitMs: Long = 0
        private set
    var committed = false
        private set

    /**
     * Downloads [url], stages every record with an id for [serverId]/[kind] and, unless nothing
     * was staged and [allowEmpty] is false, replaces the catalog with the staged rows in one
     * transaction. Returns how many distinct records were staged.
     */
    fun run(url: String, timeoutMs: Int, allowEmpty: Boolean): Int {
        // Drops rows left by an earlier aborted run, so the count and the publish see only this
        // download.
        clearStaging()
        val staged = try {
            download(url, timeoutMs)
        } finally {
            // The statement is closed even when the download fails. Resetting it to null makes a
            // later run compile a fresh one.
            insert?.close()
            insert = null
        }
        // With nothing staged and allowEmpty false, the catalog is left untouched and 0 is
        // returned; with allowEmpty true, commit still runs and empties the catalog for this
        // server and kind.
        if (staged <= 0) {
            if (!allowEmpty) {
                clearStaging()
                return staged
            }
        }
        commit()
        return staged
    }

    /** Removes anything staged for this server and kind. */
    fun discard() {
        try {
            clearStaging()
        } catch (_: Exception) {
            // Best effort — run() clears staging before it starts.
        }
    }

    private fun clearStaging() {
        db.delete(STAGING_TABLE, "server_id = ? AND kind = ?", arrayOf(serverId, kind))
    }

    private fun download(url: String, timeoutMs: Int): Int {
        val connection = open(url, timeoutMs)
        try {
            // BOM-tolerant single pass; the reader goes straight over the network stream.
            BufferedReader(connection.inputStream.reader(Charsets.UTF_8), 65536)
                .let { reader ->
                    reader.mark(1)
                    // mark(1) lets exactly one character be read ahead; if it is not the U+FEFF
                    // byte-order mark, reset puts it back so the parser sees it.
                    if (reader.read() != 0xFEFF) reader.reset()
                    JsonReader(reader).use { json ->
                        json.isLenient = true
                        readRoot(json)
                    }
                }
            // Writes the final partial batch, which never reached batchSize.
            flush()
        } finally {
            connection.disconnect()
        }
        // A cancel that arrives after the last record still aborts before counting and publishing.
        checkCancelled()
        // How many distinct records the source delivered.
        db.rawQuery(
            "SELECT COUNT(DISTINCT item_id) FROM $STAGING_TABLE WHERE server_id = ? AND kind = ?",
            arrayOf(serverId, kind)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    private fun readRoot(json: JsonReader) {
        when (json.peek()) {
            JsonToken.BEGIN_ARRAY -> readArray(json)
            JsonToken.BEGIN_OBJECT -> readObjectRoot(json)
            // A root scalar is not a catalog.
            else -> throw CatalogStreamException("INVALID_JSON", "Resposta não é uma lista")
        }
    }

    /** Some providers answer with an object wrapping the list or keyed by numeric id. */
    private fun readObjectRoot(json: JsonReader) {
        json.beginObject()
        while (json.hasNext()) {
            checkCancelled()
            val name = json.nextName()
            when {
                name in WRAPPER_KEYS && json.peek() == JsonToken.BEGIN_ARRAY -> readArray(json)
                // A key made only of digits, such as "123", holding an object is one record. The
                // empty key is excluded because all{} is true on an empty string.
                json.peek() == JsonToken.BEGIN_OBJECT && name.isNotEmpty() && name.all { it.isDigit() } -> readItem(json)
                else -> json.skipValue()
            }
        }
        json.endObject()
    }

    private fun readArray(json: JsonReader) {
        json.beginArray()
        while (json.hasNext()) {
            checkCancelled()
            if (json.peek() == JsonToken.BEGIN_OBJECT) {
                readItem(json)
            } else {
                json.skipValue()
            }
        }
        json.endArray()
    }

    /** Stream-parses one record, recording strictly what it needs – the rest is skipped. */
    private fun readItem(json: JsonReader) {
        var id: String? = null
        var categoryId: String? = null
        var title = ""
        var poster = ""
        var rating = ""
        var year = ""
        var plot = ""
        var added = ""
        var extension = ""
        var releaseDate = ""
        json.beginObject()
        while (json.hasNext()) {
            // Movies take their id and poster from stream_id and stream_icon, series from
            // series_id and cover. The other kind's keys are skipped.
            when (json.nextName()) {
                "stream_id" -> if (movies) id = text(json) else json.skipValue()
                "series_id" -> if (!movies) id = text(json) else json.skipValue()
                "name" -> title = text(json).orEmpty()
                "stream_icon" -> if (movies) poster = text(json).orEmpty() else json.skipValue()
                "cover" -> if (!movies) poster = text(json).orEmpty() else json.skipValue()
                "rating" -> rating = text(json).orEmpty()
                "year" -> year = text(json).orEmpty()
                "plot" -> plot = text(json).orEmpty()
                "added" -> added = text(json).orEmpty()
                "container_extension" -> extension = text(json).orEmpty()
                "releaseDate" -> releaseDate = text(json).orEmpty()
                "category_id" -> categoryId = text(json)
                else -> json.skipValue()
            }
        }
        json.endObject()

        // The id is trimmed, so an id made only of spaces counts as missing.
        val streamId = id?.trim().orEmpty()
        // A record without an id cannot be played or deduplicated.
        if (streamId.isEmpty()) return
        val stored = JSONObject()
        // "8.5/10" gives 8.5, "12" is clamped to 10.0, and text with no leading number gives 0.0.
        val ratingValue = leadingNumber(rating)?.coerceIn(0.0, 10.0) ?: 0.0
        if (movies) {
            stored.put("id", "movie-$streamId")
            stored.put("title", title)
            stored.put("streamId", streamId)
            stored.put("poster", poster)
            stored.put("backdrop", poster)
            stored.put("rating", ratingValue)
            // "2019-05" gives 2019. Digits too long for a Long give 0.
            stored.put("year", leadingInt(year))
            stored.put("duration", "N/A")
            stored.put("genre", categories[categoryId.orEmpty()] ?: "Geral")
            stored.put("categoryId", categoryId.orEmpty())
            stored.put("plot", plot)
            stored.put("containerExtension", extension.ifEmpty { "mp4" })
            // The first match wins, checked in order 4K, FHD, HD. So "Title 4K FHD" is "4K", and
            // "FHD" alone does not also match the \bHD\b pattern.
            quality(title)?.let { stored.put("quality", it) }
            // "0" is treated as no added date.
            if (added.isNotEmpty() && added != "0") stored.put("addedAt", added)
        } else {
            stored.put("id", "series-$streamId")
            stored.put("title", title)
            stored.put("seriesId", streamId)
            stored.put("poster", poster)
            stored.put("backdrop", poster)
            stored.put("rating", ratingValue)
            // "2015-03-01" is cut to "2015" and gives 2015.
            stored.put("year", if (releaseDate.isNotEmpty()) leadingInt(releaseDate.take(4)) else 0)
            stored.put("seasonsCount", 0)
            stored.put("genre", categories[categoryId.orEmpty()] ?: "Geral")
            stored.put("categoryId", categoryId.orEmpty())
            stored.put("plot", plot)
        }
        // The batch never grows past its own size.
        batch.add(stored)
        if (batch.size >= batchSize) flush()
    }

    /** One transaction per batch, one compiled statement reused across all batches. */
    private fun flush() {
        if (batch.isEmpty()) return
        checkCancelled()
        val started = SystemClock.elapsedRealtime()
        val updated = System.currentTimeMillis()
        val statement = insert ?: db.compileStatement(INSERT_SQL).also { insert = it }
        db.beginTransaction()
        try {
            for (item in batch) {
                val row = CatalogQueries.fields(item)
                statement.clearBindings()
                statement.bindString(1, serverId)
                statement.bindString(2, kind)
                statement.bindString(3, item.getString("id"))
                statement.bindString(4, item.toString())
                // Every row in one batch shares the same updated_at.
                statement.bindLong(5, updated)
                bindText(statement, 6, row.getAsString("title_key"))
                bindText(statement, 7, row.getAsString("group_key"))
                bindText(statement, 8, row.getAsString("category"))
                bindText(statement, 9, row.getAsString("category_id"))
                statement.bindDouble(10, row.getAsDouble("rating_value") ?: 0.0)
                row.getAsLong("added_value")
                    ?.let { statement.bindLong(11, it) } ?: statement.bindNull(11)
                statement.executeInsert()
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Advanced only after the batch transaction ends, so progress counts staged rows,
        // duplicates included.
        progress.addAndGet(batch.size)
        batch.clear()
        writeMs += SystemClock.elapsedRealtime() - started
    }

    /** Copies the staged rows over the visible catalog in one committed transaction. */
    private fun commit() {
        // A cancel here leaves the staged rows in place until discard() or the next run clears
        // them.
        checkCancelled()
        val started = SystemClock.elapsedRealtime()
        // The commit runs with a larger page cache, restored to the default afterwards.
        setCacheSize(commitCacheKb)
        db.beginTransaction()
        try {
            // The delete and the copy share one transaction, so readers see either the whole old
            // catalog or the whole new one.
            db.delete(
                "catalog_items",
                "server_id = ? AND kind = ?",
                arrayOf(serverId, kind)
            )
            // Rows are copied in staging (rowid) order.
            db.execSQL(
                "INSERT OR REPLACE INTO catalog_items ($COLUMNS) " +
                    "SELECT $COLUMNS FROM $STAGING_TABLE " +
                    "WHERE server_id = ? AND kind = ? " +
                    "ORDER BY rowid",
                arrayOf(serverId, kind)
            )
            // Staging is emptied in the same transaction, so a successful publish leaves no staged
            // rows behind.
            db.delete(
                STAGING_TABLE,
                "server_id = ? AND kind = ?",
                arrayOf(serverId, kind)
            )
            db.setTransactionSuccessful()
            committed = true
        } finally {
            db.endTransaction()
            // The default cache size is restored even when the commit throws.
            setCacheSize(DEFAULT_CACHE_KB)
        }
        commitMs = SystemClock.elapsedRealtime() - started
    }

    private fun setCacheSize(kilobytes: Int) {
        try {
            db.rawQuery("PRAGMA cache_size = -$kilobytes", null).use { it.moveToFirst() }
        } catch (_: Exception) {
            // Tuning only.
        }
    }

    private fun open(start: String, timeoutMs: Int): HttpURLConnection {
        var url = start
        repeat(MAX_REDIRECTS) {
            checkCancelled()
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                // The connect timeout is capped at 20 s, while reads get the full timeoutMs.
                connectTimeout = minOf(timeoutMs, CONNECT_TIMEOUT_MS)
                readTimeout = timeoutMs
                // Redirects are followed by hand, so each hop checks for cancellation and the hop
                // count stays capped at MAX_REDIRECTS.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json, text/plain, */*")
            }
            when (val status = connection.responseCode) {
                in 200..299 -> return connection
                in 300..399 -> {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (location.isNullOrBlank()) {
                        throw CatalogStreamException("HTTP_$status", "Redirecionamento sem destino")
                    }
                    // A relative Location is resolved against the URL that returned it.
                    url = URL(URL(url), location).toString()
                }
                else -> {
                    connection.disconnect()
                    throw CatalogStreamException("HTTP_$status", "Servidor respondeu HTTP $status")
                }
            }
        }
        // Reached only when all six responses were redirects.
        throw CatalogStreamException("HTTP_REDIRECT", "Redirecionamentos demais")
    }

    /** Scalar fields may arrive as JSON strings, numbers or booleans depending on the panel. */
    private fun text(json: JsonReader): String? = when (json.peek()) {
        // A number comes back as its literal text, so 7.5 becomes "7.5".
        JsonToken.STRING, JsonToken.NUMBER -> json.nextString()
        JsonToken.BOOLEAN -> json.nextBoolean().toString()
        JsonToken.NULL -> {
            json.nextNull()
            null
        }
        else -> {
            // An array or object in a scalar field is skipped and reads as null.
            json.skipValue()
            null
        }
    }

    private fun bindText(statement: SQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    private fun checkCancelled() {
        if (cancelled.get()) {
            throw CatalogStreamException("CANCELLED", "Sincronização cancelada")
        }
    }

    companion object {
        const val STAGING_TABLE = "catalog_staging"
        const val DEFAULT_BATCH_SIZE = 2000
        const val LOW_MEMORY_BATCH_SIZE = 500
        private const val COMMIT_CACHE_KB = 16000
        private const val LOW_MEMORY_COMMIT_CACHE_KB = 6000
        private const val DEFAULT_CACHE_KB = 2000

        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val MAX_REDIRECTS = 6
        private const val USER_AGENT = "IPTVSmartersPro/3.1.5"
        private val WRAPPER_KEYS = setOf("data", "results", "streams", "categories", "series")
        private val UHD = Regex("\\b(4K|UHD)\\b", RegexOption.IGNORE_CASE)
        private val FHD = Regex("\\bFHD\\b|1080P", RegexOption.IGNORE_CASE)
        private val HD = Regex("\\bHD\\b|720P", RegexOption.IGNORE_CASE)
        /** Leading number with optional exponent, no "Infinity"/"NaN" words. */
        private val NUMBER = Regex("^\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")
        private val INTEGER = Regex("^\\s*[+-]?\\d+")

        /** Leading integer of [value], 0 when there is none. */
        private fun leadingInt(value: String): Int =
            INTEGER.find(value)?.value?.trim()?.toLongOrNull()?.toInt() ?: 0

        /**
         * An exponent can overflow, as "1e400" parses to Infinity; isFinite turns that into null.
         */
        private fun leadingNumber(value: String): Double? =
            NUMBER.find(value)?.value?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }

        private fun quality(name: String): String? = when {
            name.contains(UHD) -> "4K"
            name.contains(FHD) -> "FHD"
            name.contains(HD) -> "HD"
            else -> null
        }

        private const val COLUMNS =
            "server_id, kind, item_id, payload, updated_at, title_key, group_key, category, " +
                "category_id, rating_value, added_value"
        private const val INSERT_SQL =
            "INSERT INTO $STAGING_TABLE ($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

        /** Creates the staging table if it does not exist yet. */
        fun installStaging(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $STAGING_TABLE (server_id TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "item_id TEXT NOT NULL, payload TEXT NOT NULL, updated_at INTEGER NOT NULL, " +
                    "title_key TEXT, group_key TEXT, category TEXT, category_id TEXT, " +
                    "rating_value REAL, added_value INTEGER)"
            )
        }
    }
}
