/*
 * In television UI mode, resets display density so the longer screen side spans 960 dp. The new
 * density is written into the activity's and the application's resource metrics and into React
 * Native's DisplayMetricsHolder. apply returns true only when the override was written. It returns
 * false when the device is not a TV, when the target is within 3% of the system density, or when
 * any error is thrown.
 */
package com.seldezo.slitherproduction.flixplay.device

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.facebook.react.uimanager.DisplayMetricsHolder
import kotlin.math.roundToInt

object TvDensity {

    private const val TAG = "ElvanoqTvDensity"

    private const val DESIGN_WIDTH_DP = 960f

    @Suppress("DEPRECATION")
    private fun realMetrics(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        // Copying the current metrics first keeps the fields filled if the real-metrics lookup
        // fails, since runCatching swallows that failure.
        metrics.setTo(context.resources.displayMetrics)
        runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getRealMetrics(metrics)
        }
        return metrics
    }

    private fun set(metrics: DisplayMetrics, density: Float, fontScale: Float) {
        metrics.density = density
        metrics.scaledDensity = density * fontScale
        // densityDpi follows density on the 160 baseline, so density 2.0 gives 320.
        metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).roundToInt()
    }

    // Returns null when the scaled density is within 3% of the system density
    private fun target(real: DisplayMetrics): Float? {
        val wide = maxOf(real.widthPixels, real.heightPixels)
        if (wide <= 0) return null
        // For example, 1920x1080 gives 1920/960 = 2.0 and 3840 gives 4.0, clamped to 0.75..6.
        val target = (wide / DESIGN_WIDTH_DP).coerceIn(0.75f, 6f)
        val system = Resources.getSystem().displayMetrics.density.takeIf { it > 0f } ?: real.density
        // With system density 2.0 and target 2.0 the result is null; with system 1.5 and target
        // 2.0 the relative gap is 0.33, so 2.0 is returned.
        if (kotlin.math.abs(target - system) / system < 0.03f) return null
        return target
    }

    fun isTv(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION

    fun apply(context: Context): Boolean =
        try {
            if (!isTv(context)) {
                false
            } else {
                val real = realMetrics(context)
                val target = target(real)
                if (target == null) {
                    false
                } else {
                    // A missing or non-positive font scale falls back to 1.
                    val fontScale = context.resources.configuration.fontScale.takeIf { it > 0f } ?: 1f

                    set(context.resources.displayMetrics, target, fontScale)
                    val app = context.applicationContext ?: context
                    // The application resources are set separately only when they are a different
                    // object.
                    if (app !== context) {
                        set(app.resources.displayMetrics, target, fontScale)
                    }

                    // The holder is first filled from the app metrics, and the screen metrics are
                    // then replaced by the scaled real metrics, so both carry the new density.
                    DisplayMetricsHolder.initDisplayMetrics(app)
                    set(real, target, fontScale)
                    DisplayMetricsHolder.setScreenDisplayMetrics(real)

                    true
                }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "TV density not applied", error)
            false
        }
}
