/*
 * Gives JavaScript device facts: fixed constants for memory and TV mode, live memory snapshots,
 * recent process exit reasons merged with the crash text saved by CrashRecorder, a host
 * reachability probe, keep-screen-on and app exit. Building the module registers component
 * callbacks that count memory-trim events, and getMemorySnapshot reports those counts. invalidate
 * removes the callbacks again.
 */
package com.seldezo.slitherproduction.flixplay.device

import android.app.ActivityManager
import android.app.UiModeManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DeviceProfileModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * These are written from the trim callbacks and read in getMemorySnapshot on another thread;
     * volatile makes the latest writes visible there.
     */
    @Volatile private var trimCount = 0
    @Volatile private var lastTrimLevel = 0
    @Volatile private var lastTrimAt = 0L

    private val trimCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // Only the foreground "running" trim levels are recorded
            if (level in ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE..ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                record(level)
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // A low-memory signal is stored as TRIM_MEMORY_COMPLETE, which also passes the RUNNING_LOW
        // check in record.
        override fun onLowMemory() = record(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    private fun record(level: Int) {
        trimCount += 1
        lastTrimLevel = level
        lastTrimAt = System.currentTimeMillis()
        // At RUNNING_LOW, RUNNING_CRITICAL or low memory, SQLite is asked to drop its caches;
        // RUNNING_MODERATE is only counted.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try { SQLiteDatabase.releaseMemory() } catch (_: Exception) {}
        }
    }

    /**
     * If registration fails, the error is swallowed and the trim fields stay at zero.
     */
    init {
        try {
            context.applicationContext.registerComponentCallbacks(trimCallbacks)
        } catch (_: Exception) {
        }
    }

    /** A reload builds a new module, so this one stops taking trim events and can be freed. */
    override fun invalidate() {
        context.applicationContext.unregisterComponentCallbacks(trimCallbacks)
    }

    override fun getName(): String = "ElvanoqDeviceProfile"

    @ReactMethod
    fun exitApp() {
        // The task is finished on the UI thread, and the process is killed EXIT_DELAY_MS later,
        // giving the activity time to close.
        UiThreadUtil.runOnUiThread {
            try {
                context.currentActivity?.finishAndRemoveTask()
            } catch (_: Exception) {
            }
            Handler(Looper.getMainLooper()).postDelayed({
                android.os.Process.killProcess(android.os.Process.myPid())
            }, EXIT_DELAY_MS)
        }
    }

    @ReactMethod
    fun setKeepScreenOn(enabled: Boolean) {
        UiThreadUtil.runOnUiThread {
            // Without a current activity there is no window, and the call does nothing.
            val window = context.currentActivity?.window ?: return@runOnUiThread
            if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @ReactMethod
    fun probeHost(host: String, port: Int, timeoutMs: Int, promise: Promise) {
        // A new thread is used because the DNS lookup and the socket connect both block. The
        // promise always resolves with resolved and connect and is never rejected.
        Thread {
            val result = Arguments.createMap()
            val addresses = try {
                InetAddress.getAllByName(host).toList()
            } catch (_: UnknownHostException) {
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
            result.putBoolean("resolved", addresses.isNotEmpty())
            // If the name cannot be resolved, resolved is false and connect is "skipped".
            if (addresses.isEmpty()) {
                result.putString("connect", "skipped")
                promise.resolve(result)
                return@Thread
            }
            val verdict = try {
                // Only the first resolved address is tried. The timeout is clamped to 1000..10000
                // ms, so 500 becomes 1000 and 30000 becomes 10000.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(addresses.first(), port), timeoutMs.coerceIn(1000, 10000))
                }
                "ok"
            } catch (_: SocketTimeoutException) {
                "timeout"
            } catch (_: ConnectException) {
                "refused"
            } catch (_: Exception) {
                "error"
            }
            result.putString("connect", verdict)
            promise.resolve(result)
        }.start()
    }

    /**
     * If the activity service is missing, memInfo stays zeroed and totalMemMb is 0. Integer
     * division truncates, so 3,900,000,000 bytes gives 3719.
     */
    override fun getConstants(): Map<String, Any> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memInfo)
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return mapOf(
            "totalMemMb" to (memInfo.totalMem / 1048576L).toDouble(),
            "lowRam" to (activityManager?.isLowRamDevice ?: false),
            "memoryClassMb" to (activityManager?.memoryClass ?: 0).toDouble(),
            "isTv" to (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
        )
    }

    /**
     * Floating division keeps fractions, unlike the integer division in getConstants.
     */
    private fun toMegabytes(bytes: Long): Double = bytes.toDouble() / (1024.0 * 1024.0)

    @ReactMethod
    fun getExitReasons(promise: Promise) {
        val payload = Arguments.createMap()
        val reasons = Arguments.createArray()
        try {
            // Exit history needs API 30; on older systems the reasons array stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val history =
                    activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 5)
                for (exit in history) {
                    val entry = Arguments.createMap()
                    entry.putDouble("at", exit.timestamp.toDouble())
                    entry.putInt("reason", exit.reason)
                    entry.putInt("status", exit.status)
                    entry.putInt("importance", exit.importance)
                    entry.putDouble("pssKb", exit.pss.toDouble())
                    entry.putString("description", (exit.description ?: "").take(300))
                    // Traces are read only for ANRs and native crashes, limited to 40 lines and
                    // then 1500 characters.
                    if (exit.reason == ApplicationExitInfo.REASON_ANR ||
                        exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    ) {
                        try {
                            exit.traceInputStream?.bufferedReader()?.useLines { lines ->
                                entry.putString(
                                    "trace",
                                    lines.take(40).joinToString("\n").take(1500)
                                )
                            }
                        } catch (_: Exception) {
                        }
                    }
                    reasons.pushMap(entry)
                }
            }
        } catch (_: Exception) {
        }
        payload.putArray("reasons", reasons)
        // consume clears the stored crash, so lastCrash appears only in the first call after a
        // crash.
        CrashRecorder.consume(context)?.let { (at, text) ->
            val crash = Arguments.createMap()
            crash.putDouble("at", at.toDouble())
            crash.putString("text", text)
            payload.putMap("lastCrash", crash)
        }
        promise.resolve(payload)
    }

    @ReactMethod
    fun getMemorySnapshot(promise: Promise) {
        try {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val mem = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(mem)
            val runtime = Runtime.getRuntime()
            val out = Arguments.createMap()
            out.putDouble("availMemMb", toMegabytes(mem.availMem))
            out.putDouble("totalMemMb", toMegabytes(mem.totalMem))
            out.putDouble("thresholdMb", toMegabytes(mem.threshold))
            out.putBoolean("lowMemory", mem.lowMemory)
            // Used heap is the allocated heap minus its free part.
            out.putDouble("javaHeapUsedMb", toMegabytes(runtime.totalMemory() - runtime.freeMemory()))
            out.putDouble("javaHeapMaxMb", toMegabytes(runtime.maxMemory()))
            out.putDouble("nativeHeapMb", toMegabytes(Debug.getNativeHeapAllocatedSize()))
            // Uptime is measured on the elapsed-realtime clock from the process start.
            out.putDouble("processUptimeMs", (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()).toDouble())
            out.putInt("trimCount", trimCount)
            out.putInt("lastTrimLevel", lastTrimLevel)
            out.putDouble("lastTrimAt", lastTrimAt.toDouble())
            promise.resolve(out)
        } catch (err: Exception) {
            promise.reject("memory_snapshot", err)
        }
    }

    private companion object {
        const val EXIT_DELAY_MS = 300L
    }
}
