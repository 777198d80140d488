package com.seldezo.slitherproduction.flixplay

import com.seldezo.slitherproduction.flixplay.data.CatalogDatabaseModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val provider = Provider()
    private lateinit var catalog: CatalogDatabaseModule

    @Before
    fun start() {
        launch()
        catalog = module("ElvanoqCatalogDatabase") as CatalogDatabaseModule
    }

    @After
    fun stop() = provider.close()

    private fun sync(body: String?, kind: String = "vodMovies", allowEmpty: Boolean = false, path: String = "/list"): Answer {
        body?.let { provider.serve(path, it) }
        return Answer().also {
            catalog.syncCatalog("s1", kind, provider.url(path), """{"1":"Action","2":"Drama"}""", 5000, allowEmpty, it)
        }.await()
    }

    private fun query(options: String = "{}", kind: String = "vodMovies", offset: Int = 0, limit: Int = 50): JSONArray =
        JSONArray(Answer().also { catalog.queryCatalog("s1", kind, options, offset, limit, it) }.await().value as String)

    private fun ids(options: String = "{}", offset: Int = 0, limit: Int = 50) =
        query(options, offset = offset, limit = limit).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("id").substringAfter('-') } }

    private fun movies(vararg names: String) =
        names.mapIndexed { i, name -> """{"stream_id": ${i + 1}, "name": "$name"}""" }.joinToString(",", "[", "]")

    @Test
    fun `a movie list is published and then queried`() {
        val result = sync(movies("Beta", "Alpha")).value as JSONObject
        assertEquals(2, result.getInt("count"))
        assertTrue(result.getBoolean("committed"))
        assertEquals(listOf("2", "1"), ids())
        assertEquals(0, Answer().also { catalog.getSyncProgress("s1", "vodMovies", it) }.await().value)
    }

    @Test
    fun `object roots take wrapper lists and numeric keys, and a byte-order mark is skipped`() {
        sync("\uFEFF" + """{"data": [{"stream_id": 1}], "7": {"stream_id": 7}, "x": {"stream_id": 8}, "other": [{"stream_id": 9}]}""")
        assertEquals(listOf("1", "7"), ids())
    }

    @Test
    fun `records without an id are skipped and a repeated id is counted once`() {
        val result = sync("""[{"name": "none"}, {"stream_id": "  "}, {"stream_id": 5, "name": "A"}, {"stream_id": 5, "name": "B"}]""").value as JSONObject
        assertEquals(1, result.getInt("count"))
        assertEquals(2, result.getInt("progress"))
        assertEquals("B", query().getJSONObject(0).getString("title"))
    }

    @Test
    fun `ratings, years and qualities are parsed`() {
        sync(
            """[{"stream_id": 1, "name": "A 4K FHD", "rating": "8.5/10", "year": "2019-05", "category_id": "2"},
               {"stream_id": 2, "name": "B FHD", "rating": "12", "added": "0"},
               {"stream_id": 3, "name": "C 720p", "rating": "1e400"},
               {"stream_id": 4, "name": "D", "rating": "n/a"}]"""
        )
        val rows = query()
        fun row(i: Int) = rows.getJSONObject(i)
        assertEquals(listOf(8.5, 10.0, 0.0, 0.0), (0..3).map { row(it).getDouble("rating") })
        assertEquals(listOf("4K", "FHD", "HD"), (0..2).map { row(it).getString("quality") })
        assertFalse(row(3).has("quality"))
        assertEquals(2019, row(0).getInt("year"))
        assertEquals("Drama", row(0).getString("genre"))
        assertEquals("Geral", row(1).getString("genre"))
        assertFalse(row(1).has("addedAt"))
        sync("""[{"series_id": 3, "stream_id": 9, "name": "S", "cover": "c.jpg", "releaseDate": "2015-03-01"}]""", kind = "vodSeries")
        val series = query(kind = "vodSeries").getJSONObject(0)
        assertEquals("series-3", series.getString("id"))
        assertEquals("c.jpg", series.getString("poster"))
        assertEquals(2015, series.getInt("year"))
    }

    @Test
    fun `redirects are followed, but not forever`() {
        provider.serve("/moved", "", 302, "list")
        provider.serve("/loop", "", 301, "/loop")
        assertTrue((sync(movies("A"), path = "/list").value as JSONObject).getBoolean("committed"))
        assertEquals(1, (sync(null, path = "/moved").value as JSONObject).getInt("count"))
        assertEquals("HTTP_REDIRECT", sync(null, path = "/loop").code)
    }

    @Test
    fun `an HTTP error or a root that is not a list rejects with its code`() {
        assertEquals("HTTP_404", sync(null, path = "/missing").code)
        assertEquals("INVALID_JSON", sync("42").code)
    }

    @Test
    fun `an empty download keeps the catalogue unless allowEmpty`() {
        sync(movies("A"))
        val kept = sync("[]").value as JSONObject
        assertFalse(kept.getBoolean("committed"))
        assertEquals(listOf("1"), ids())
        assertTrue((sync("[]", allowEmpty = true).value as JSONObject).getBoolean("committed"))
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun `a cancelled sync leaves the old catalogue in place`() {
        sync(movies("A"))
        provider.onRequest = { catalog.cancelSync("s1", "vodMovies") }
        assertEquals("CANCELLED", sync(movies("B", "C")).code)
        assertEquals(listOf("1"), ids())
    }

    @Test
    fun `query options filter, search, sort, page and count`() {
        sync(
            """[{"stream_id": 1, "name": "Álpha (2019) [Dublado]", "category_id": "1", "rating": 5, "added": "1700000000"},
               {"stream_id": 2, "name": "Beta FHD", "category_id": "2", "rating": 9, "added": "2024-01-02"},
               {"stream_id": 3, "name": "Alpha (Director's Cut)", "category_id": "1", "rating": 7, "added": "1600000000"},
               {"stream_id": 4, "name": "Gamma", "category_id": "3", "rating": 6},
               {"stream_id": 5, "name": "Delta"}]"""
        )
        assertEquals(listOf("1", "3", "2", "5", "4"), ids())
        assertEquals(listOf("4", "5", "2", "3", "1"), ids("""{"sort": "name_desc"}"""))
        assertEquals(listOf("2", "3", "4", "1", "5"), ids("""{"sort": "rating_desc"}"""))
        assertEquals(listOf("2", "1", "3", "4", "5"), ids("""{"sort": "added_desc"}"""))
        assertEquals(listOf("1", "2", "3", "4", "5"), ids("""{"sort": "position"}"""))
        assertEquals(listOf("3", "2"), ids(offset = 1, limit = 2))
        assertEquals(listOf("2", "5", "4"), ids("""{"hidden": ["Action"]}"""))
        assertEquals(listOf("2"), ids("""{"category": "Drama"}"""))
        // A record without a category id matches by its category name.
        assertEquals(listOf("1", "3", "5"), ids("""{"categoryId": "1", "category": "Geral"}"""))
        assertEquals(listOf("2", "4"), ids("""{"ids": ["movie-2", "movie-4"]}"""))
        assertEquals(listOf("1", "3"), ids("""{"query": " ALPHA "}"""))
        assertEquals(listOf("1", "2"), ids("""{"titles": ["alpha", "beta"]}"""))
        assertEquals(listOf("3", "4"), ids("""{"titles": ["alpha director s cut"], "query": "gam"}"""))
        val counts = query("""{"counts": true, "sort": "position"}""")
        assertEquals(
            mapOf("" to 1, "1" to 2, "2" to 1, "3" to 1),
            (0 until counts.length()).associate { counts.getJSONObject(it).let { c -> c.getString("id") to c.getInt("total") } }
        )
    }

    @Test
    fun `options that are not a JSON object are refused`() {
        assertEquals("INVALID_OPTIONS", Answer().also { catalog.queryCatalog("s1", "vodMovies", "[]", 0, 10, it) }.await().code)
    }
}
