package com.seldezo.slitherproduction.flixplay

import android.view.KeyEvent
import android.view.WindowManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.DisplayMetricsHolder
import java.io.File
import java.security.Security
import java.util.concurrent.TimeUnit
import keystore.AndroidKeyStoreStandIn
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start: Robolectric creates MainApplication from the manifest, MainActivity is launched,
 * and the command file named by -Dscript plays the JavaScript side, one command a line. The
 * files beside the command file are served on loopback, at the address that {server} in a
 * command stands for. Plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the command file: -Dscript=FILE"))
        // The device's keystore, as Android has it.
        Security.addProvider(AndroidKeyStoreStandIn())
        ReactContext.setDeviceEventListener { name, data -> println("event $name $data") }
        val controller = launch()
        val activity = controller.get()
        val app = activity.application as MainApplication
        val host = app.reactHost.currentReactContext!!
        Provider().use { provider ->
            script.absoluteFile.parentFile.listFiles()!!.filter { it.isFile }
                .forEach { provider.serve("/${it.name}", it.readText()) }
            for (line in script.readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val words = line.replace("{server}", provider.url("")).split(Regex("\\s+"), 4)
                when (words[0]) {
                    "key" -> {
                        val code = KeyEvent::class.java.getField("KEYCODE_" + words[1]).getInt(null)
                        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    }
                    "back" -> {
                        activity.onBackPressed()
                        println("finishing ${activity.isFinishing}")
                    }
                    "call" -> {
                        if (!call(host.getNativeModule(words[1]), words[2], JSONArray(words.getOrElse(3) { "[]" }))) {
                            println(
                                "finishing ${activity.isFinishing} keepScreenOn " +
                                    (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
                            )
                        }
                    }
                    "constants" -> println((host.getNativeModule(words[1]) as ReactContextBaseJavaModule).constants)
                    "qualifiers" -> {
                        changeConfiguration(controller, words[1])
                        println(
                            "density activity ${activity.resources.displayMetrics.density} " +
                                "application ${app.resources.displayMetrics.density} " +
                                "DisplayMetricsHolder ${DisplayMetricsHolder.getWindowDisplayMetrics()?.density}"
                        )
                    }
                    "crash" -> {
                        Thread { throw IllegalStateException("crash raised by the start example") }
                            .apply { start() }.join()
                        println("crash raised")
                    }
                    "trim" -> {
                        app.onTrimMemory(words[1].toInt())
                        println("trim ${words[1]} sent")
                    }
                    else -> println("unknown command")
                }
            }
        }
    }

    /**
     * Calls a @ReactMethod with arguments from JSON; a trailing Promise is supplied, awaited and
     * printed. Returns whether there was one.
     */
    private fun call(module: NativeModule, name: String, args: JSONArray): Boolean {
        val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val answer = Answer()
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Promise::class.java -> answer
                String::class.java -> args.get(i).toString()
                Int::class.java -> args.getInt(i)
                Double::class.java -> args.getDouble(i)
                Boolean::class.java -> args.getBoolean(i)
                else -> error("no argument of type $type")
            }
        }
        method.invoke(module, *values.toTypedArray())
        if (Promise::class.java !in method.parameterTypes) {
            // Runs what the module posted to the UI thread, delayed work included.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            return false
        }
        answer.await()
        println(if (answer.code == null) "resolved ${answer.value}" else "rejected ${answer.code}: ${answer.message}")
        return true
    }
}
