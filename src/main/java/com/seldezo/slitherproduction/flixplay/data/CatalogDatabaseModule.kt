package com.seldezo.slitherproduction.flixplay.data

import android.app.ActivityManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class CatalogDatabaseModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /** Opened once, on first use, and shared by every sync and query of this module. */
    private val db: SQLiteDatabase by lazy { CatalogOpenHelper(context).writableDatabase }

    /** The running job of each server and kind. */
    private val jobs = ConcurrentHashMap<String, CatalogStreamJob>()

    override fun getName(): String = "ElvanoqCatalogDatabase"

    @ReactMethod
    fun syncCatalog(
        serverId: String,
        kind: String,
        url: String,
        categoriesJson: String,
        timeoutMs: Int,
        allowEmpty: Boolean,
        promise: Promise
    ) {
        // Download, staging and publish block, so they run on a new thread.
        val key = jobKey(serverId, kind)
        Thread {
            var job: CatalogStreamJob? = null
            try {
                val names = JSONObject(categoriesJson)
                val categories = names.keys().asSequence().associateWith { names.getString(it) }
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val batchSize = if (activityManager?.isLowRamDevice == true) {
                    CatalogStreamJob.LOW_MEMORY_BATCH_SIZE
                } else {
                    CatalogStreamJob.DEFAULT_BATCH_SIZE
                }
                job = CatalogStreamJob(db, serverId, kind, categories, batchSize)
                jobs[key] = job
                // The job is forgotten before the promise settles, so progress then reads 0.
                val count = try {
                    job.run(url, timeoutMs, allowEmpty)
                } finally {
                    jobs.remove(key, job)
                }
                val result = Arguments.createMap()
                result.putInt("count", count)
                result.putInt("progress", job.progress.get())
                result.putBoolean("committed", job.committed)
                result.putDouble("writeMs", job.writeMs.toDouble())
                result.putDouble("commitMs", job.commitMs.toDouble())
                promise.resolve(result)
            } catch (err: CatalogStreamException) {
                job?.discard()
                promise.reject(err.code, err.message)
            } catch (err: Exception) {
                job?.discard()
                promise.reject("SYNC_FAILED", err.message ?: err.toString())
            }
        }.start()
    }

    @ReactMethod
    fun cancelSync(serverId: String, kind: String) {
        jobs[jobKey(serverId, kind)]?.cancelled?.set(true)
    }

    @ReactMethod
    fun getSyncProgress(serverId: String, kind: String, promise: Promise) {
        // 0 when no sync runs for this server and kind.
        promise.resolve(jobs[jobKey(serverId, kind)]?.progress?.get() ?: 0)
    }

    @ReactMethod
    fun queryCatalog(
        serverId: String,
        kind: String,
        optionsJson: String,
        offset: Int,
        limit: Int,
        promise: Promise
    ) {
        val options = try {
            JSONObject(optionsJson)
        } catch (err: JSONException) {
            promise.reject("INVALID_OPTIONS", err.message)
            return
        }
        Thread {
            try {
                promise.resolve(CatalogQueries.read(db, serverId, kind, options, offset, limit))
            } catch (err: Exception) {
                promise.reject("QUERY_FAILED", err.message ?: err.toString())
            }
        }.start()
    }

    private fun jobKey(serverId: String, kind: String) = "$serverId\u0000$kind"

    private class CatalogOpenHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // The primary key is what lets publish's INSERT OR REPLACE keep one row per item.
            db.execSQL(
                "CREATE TABLE catalog_items (server_id TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "item_id TEXT NOT NULL, payload TEXT NOT NULL, updated_at INTEGER NOT NULL, " +
                    "PRIMARY KEY (server_id, kind, item_id))"
            )
            CatalogQueries.install(db, false)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        // Staging is created with IF NOT EXISTS, so it is safe on every open.
        override fun onOpen(db: SQLiteDatabase) = CatalogStreamJob.installStaging(db)
    }

    private companion object {
        const val DATABASE_NAME = "elvanoq_catalog.db"
        const val DATABASE_VERSION = 1
    }
}
