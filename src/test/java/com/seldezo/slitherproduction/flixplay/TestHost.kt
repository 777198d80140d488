package com.seldezo.slitherproduction.flixplay

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as the device does; its delegate starts the app's ReactHost. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup()

/** Applies Robolectric qualifiers, then tells the application and the activity, as Android does. */
fun changeConfiguration(controller: ActivityController<MainActivity>, qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    val config = controller.get().application.resources.configuration
    controller.get().application.onConfigurationChanged(config)
    controller.configurationChange(config)
}

/** A native module of the started host, by the name JavaScript uses. */
fun module(name: String): NativeModule =
    (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!
        .getNativeModule(name)

/** Plays JavaScript's side of a promise: records how the module settled it. */
class Answer : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.toString())

    /** Waits for the module's thread, running what it posts to the UI thread meanwhile. */
    fun await(): Answer {
        val deadline = System.currentTimeMillis() + 60_000
        while (!settled.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "the promise was never settled" }
        }
        return this
    }
}

/** The provider's server on loopback: each path answers as it was told to. */
class Provider : AutoCloseable {
    private class Route(val status: Int, val body: ByteArray, val location: String?)

    private val routes = ConcurrentHashMap<String, Route>()

    /** Runs on the server's thread while the client waits for the answer. */
    @Volatile var onRequest: (() -> Unit)? = null
    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    onRequest?.invoke()
                    val route = routes[it.requestURI.path] ?: Route(404, ByteArray(0), null)
                    route.location?.let { location -> it.responseHeaders.add("Location", location) }
                    it.sendResponseHeaders(route.status, if (route.body.isEmpty()) -1 else route.body.size.toLong())
                    it.responseBody.write(route.body)
                }
            }
            start()
        }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, body: String, status: Int = 200, location: String? = null) {
        routes[path] = Route(status, body.toByteArray(), location)
    }

    override fun close() = server.stop(0)
}
