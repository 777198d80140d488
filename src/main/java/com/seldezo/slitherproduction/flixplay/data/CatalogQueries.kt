/*
 * Derives searchable columns from catalog item JSON and runs filtered queries over them. fields
 * turns one item's payload into a normalized title, a grouping key, a category, a rating and an
 * added time. install adds those columns to catalog_items and can fill existing rows from their
 * stored payload. It then builds indexes led by server_id and kind. read builds a filtered, sorted
 * and paged query on the same columns and returns either matching payloads or per-category counts
 * as a JSON array string. install can only run once, since re-adding a column or re-creating an
 * index raises an SQLite error.
 */
package com.seldezo.slitherproduction.flixplay.data

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.Normalizer
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object CatalogQueries {
    private val marks = "\\p{M}+".toRegex()
    private val separators = "[^a-z0-9]+".toRegex()
    private val noise = "fhd 4k uhd hd hq sdr hdr hdr10 hevc h265 h264 x265 x264 dublado dublada legendado legendada dual"
        .split(" ").toSet()
    /**
     * Only used to judge bracketed groups, so short markers such as "leg" outside brackets stay in
     * the key.
     */
    private val tags = noise + "l leg sub legendas d dub nac nacional".split(" ")
    /**
     * Unanchored, so any token containing a 19xx or 20xx run counts as a year.
     */
    private val year = "(19|20)[0-9]{2}".toRegex()

    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then
     * stripped, so "Ação" becomes "acao".
     */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase()

    // Bracketed parts are dropped from the key unless they hold words other than release tags or years.
    private fun groupKey(title: String): String {
        // Example: "Matrix HD Dublado" has no brackets and becomes "matrix".
        if (!title.contains('[') && !title.contains('(')) {
            return words(title).filter { it !in noise }.joinToString(" ")
        }
        val main = StringBuilder()
        val technical = StringBuilder()
        val extracted = mutableListOf<String>()
        var depth = 0
        title.forEach { char ->
            when {
                char == '[' || char == '(' -> {
                    // Only the outermost opener clears the buffer, so nested brackets join the
                    // same group and the bracket characters themselves are never stored.
                    if (depth++ == 0) technical.setLength(0)
                }
                (char == ']' || char == ')') && depth > 0 -> {
                    // Example: in "Matrix (1999) [Dublado]" both groups hold only years or tags
                    // and are dropped, giving "matrix"; "Matrix (Reloaded)" gives "matrix
                    // reloaded".
                    if (--depth == 0) {
                        val tokens = words(technical.toString())
                        if (tokens.any { it !in tags && !year.containsMatchIn(it) }) {
                            extracted.addAll(tokens)
                        }
                    }
                    // The space stops words on either side of a group from merging, and words()
                    // later treats it as a separator.
                    main.append(' ')
                }
                depth > 0 -> technical.append(char)
                else -> main.append(char)
            }
        }
        // Text after an unclosed opener stays in the technical buffer and is left out of the key.
        return (words(main.toString()) + extracted)
            .filter { it !in noise }
            .joinToString(" ")
    }

    private fun words(value: String) =
        normalize(value).split(separators).filter(String::isNotEmpty)

    // Numeric values below 10^10 are taken as seconds and turned into milliseconds.
    private fun addedTime(value: String): Long {
        // Example: 1700000000 becomes 1700000000000, while 10^10 and larger values are kept as
        // they are; zero and negative values also pass through unchanged.
        value.toLongOrNull()?.let { return if (it in 1..9_999_999_999L) it * 1_000 else it }
        if (value.isEmpty()) return 0
        return listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd")
            .firstNotNullOfOrNull { pattern ->
                val parser = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val position = ParsePosition(0)
                // The index check rejects input with trailing characters, so a date with an extra
                // suffix matches no pattern and yields 0.
                parser.parse(value, position)?.takeIf { position.index == value.length }?.time
            } ?: 0
    }

    fun fields(item: JSONObject) = ContentValues().apply {
        // Falls back to "name" when "title" is absent.
        val title = item.optString("title", item.optString("name"))
        put("title_key", normalize(title))
        put("group_key", groupKey(title))
        put("category", item.optString("genre", item.optString("categoryName")))
        put("category_id", item.optString("categoryId"))
        put("rating_value", item.optDouble("rating", 0.0))
        put("added_value", addedTime(item.optString("addedAt")))
    }

    fun install(db: SQLiteDatabase, backfill: Boolean) {
        listOf(
            "title_key TEXT",
            "group_key TEXT",
            "category TEXT",
            "category_id TEXT",
            "rating_value REAL",
            "added_value INTEGER",
        ).forEach { db.execSQL("ALTER TABLE catalog_items ADD COLUMN $it") }
        if (backfill) {
            var last = 0L
            do {
                var count = 0
                // Pages by the last seen rowid rather than OFFSET, and the loop ends on the first
                // batch with fewer than 200 rows.
                db.rawQuery(
                    "SELECT rowid,payload FROM catalog_items WHERE rowid>? ORDER BY rowid LIMIT 200",
                    arrayOf(last.toString()),
                ).use { rows ->
                    while (rows.moveToNext()) {
                        count++
                        last = rows.getLong(0)
                        db.update(
                            "catalog_items",
                            fields(JSONObject(rows.getString(1))),
                            "rowid=?",
                            arrayOf(last.toString()),
                        )
                    }
                }
            } while (count == 200)
        }
        listOf(
            "category" to "category_id,category",
            "added" to "added_value DESC,item_id",
            "title" to "title_key,item_id",
            "group" to "group_key",
        ).forEach { (name, order) ->
            db.execSQL("CREATE INDEX catalog_${name}_idx ON catalog_items(server_id,kind,$order)")
        }
    }

    @Throws(JSONException::class)
    fun read(db: SQLiteDatabase, server: String, kind: String, options: JSONObject, offset: Int, limit: Int): String {
        val where = mutableListOf("server_id=?", "kind=?")
        val args = mutableListOf(server, kind)
        // Hidden names are inlined as escaped literals rather than bound as arguments.
        options.optJSONArray("hidden")?.takeIf { it.length() > 0 }?.let {
            where += "category NOT IN (${literals(it)})"
        }
        val category = options.optString("category")
        val categoryId = options.optString("categoryId")
        // Rows without a category_id still match by category name; if category is empty, this only
        // matches rows whose category is also empty.
        if (categoryId.isNotEmpty()) {
            where += "(category_id=? OR (category_id='' AND category=?))"
            args += categoryId
            args += category
        } else if (category.isNotEmpty()) {
            where += "category=?"
            args += category
        }
        options.optJSONArray("ids")?.let { where += "item_id IN (${literals(it)})" }
        val query = normalize(options.optString("query").trim())
        val titleGroups = options.optJSONArray("titles")
        // The text query and the title groups are joined with OR, so a row matching either one
        // passes.
        if (query.isNotEmpty() || titleGroups != null) {
            val conditions = mutableListOf<String>()
            if (query.isNotEmpty()) {
                // Substring search on keys that were already normalized, and the query is
                // normalized the same way, so case and accents are ignored.
                conditions += "(instr(title_key,?)>0 OR instr(group_key,?)>0)"
                args += query
                args += query
            }
            if (titleGroups != null) conditions += "group_key IN (${literals(titleGroups)})"
            where += conditions.joinToString(" OR ", "(", ")")
        }
        val filter = where.joinToString(" AND ")
        val rows = JSONArray()
        // The counts path ignores sort, limit and offset.
        if (options.optBoolean("counts")) {
            db.rawQuery(
                "SELECT category_id,category,count(*) FROM catalog_items WHERE $filter GROUP BY category_id,category",
                args.toTypedArray(),
            ).use { cursor ->
                while (cursor.moveToNext()) rows.put(
                    JSONObject()
                        .put("id", cursor.getString(0))
                        .put("name", cursor.getString(1))
                        .put("total", cursor.getInt(2)),
                )
            }
            return rows.toString()
        }
        val order = when (options.optString("sort")) {
            "added_desc" -> "added_value DESC,item_id"
            "name_desc" -> "title_key DESC,item_id"
            "rating_desc" -> "rating_value DESC,title_key,item_id"
            "position" -> "rowid"
            else -> "title_key,item_id"
        }
        db.rawQuery(
            "SELECT payload FROM catalog_items WHERE $filter ORDER BY $order LIMIT ? OFFSET ?",
            (args + listOf(limit.coerceIn(1, 500).toString(), offset.coerceAtLeast(0).toString())).toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) rows.put(JSONObject(cursor.getString(0)))
        }
        return rows.toString()
    }

    /**
     * Each value is quoted and escaped as an SQL string literal.
     */
    private fun literals(value: JSONArray) =
        (0 until value.length()).joinToString(",") { DatabaseUtils.sqlEscapeString(value.getString(it)) }
}
