/*
 * Saves a short text summary of an uncaught exception in private shared preferences, then passes
 * the exception on to the default handler that was set before, so a later launch can read it. Call
 * install early in the process. consume returns the stored time and text and then clears them, so
 * each saved crash is handed out once. describe builds the text from at most three links of the
 * cause chain.
 */
package com.seldezo.slitherproduction.flixplay.device

import android.content.Context

object CrashRecorder {

    private const val PREFS = "elvanoq_crash"
    private const val MAX_TEXT = 1800

    @Volatile
    private var installed = false

    fun install(context: Context) {
        // The flag turns repeated install calls into no-ops, so the handler chain is not wrapped
        // twice.
        if (installed) return
        installed = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // commit writes synchronously because the process is about to die, and an
                // asynchronous apply might never reach disk.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("at", System.currentTimeMillis())
                    .putString("text", describe(thread, error))
                    .commit()
            } catch (_: Throwable) {
            }
            // Handing off to the earlier handler keeps the platform's usual crash behaviour; if
            // there was none, nothing more happens here.
            previous?.uncaughtException(thread, error)
        }
    }

    fun consume(context: Context): Pair<Long, String>? {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong("at", 0L)
        val text = prefs.getString("text", null)
        // A zero timestamp or a missing or empty text means nothing was saved.
        if (at == 0L || text.isNullOrEmpty()) return null
        prefs.edit().clear().apply()
        return at to text
    }

    private fun describe(thread: Thread, error: Throwable): String {
        val out = StringBuilder()
        var cause: Throwable? = error
        var depth = 0
        // The top exception keeps 10 frames and each cause keeps 4, so three levels give at most
        // 18 frames before the final cut to MAX_TEXT characters, which can also drop the thread
        // line.
        while (cause != null && depth < 3) {
            if (depth > 0) out.append("\nCausa: ")
            out.append(cause.javaClass.name)
            cause.message?.let { message ->
                out.append(": ").append(message.take(400))
            }
            val frames = cause.stackTrace
            val keep = if (depth == 0) 10 else 4
            frames.take(keep).forEach { frame ->
                out.append("\n  at ").append(frame.className)
                    .append('.').append(frame.methodName)
                if (frame.lineNumber > 0) out.append(':').append(frame.lineNumber)
            }
            cause = cause.cause
            depth++
        }
        out.append("\nThread: ").append(thread.name)
        return out.toString().take(MAX_TEXT)
    }
}
