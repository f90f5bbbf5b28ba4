/*
 * Hosts the coachNativeLocation uni-app module inside Robolectric the way a page would, then runs
 * one scripted page against it. UniAppPageHost reads the plug-in's package.json for the module's
 * class name and creates it by reflection. It gives the module a WXSDKInstance whose event hook
 * records every global event's params. call() finds the @JSMethod by name, passes parsed options
 * and a callback, respects uiThread, and returns what the callback delivered. The example grants
 * location permission, enables GPS, starts the module, injects one fix, queries its state, then
 * stops and destroys it.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.common.WXModule
import java.io.File
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The uni-app host's part for one page: it finds the module class through the plug-in's
 * registration, creates it on the page's Activity, calls its @JSMethod methods by name the way the
 * page script's `uni.requireNativePlugin("coachNativeLocation").start(options, callback)` does (on
 * the main thread, or on another thread where uiThread = false), and collects the global events.
 */
class UniAppPageHost(activity: Activity, private val print: Boolean = true) {
    /**
     * Events can arrive from threads other than the test's, so the list is synchronized. events()
     * also holds its lock while filtering, which iterating a synchronized list requires.
     */
    val events: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    val module: WXModule = run {
        // The path is relative to the process's working directory, so it resolves only when the
        // run starts from the expected directory.
        val registration = JSON.parseObject(File("../src/main/uni-plugin/coachNativeLocation/package.json").readText())
        // Only the first entry under _dp_nativeplugin.android.plugins is used, and its class field
        // names the module.
        val plugin = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android")
            .getJSONArray("plugins").getJSONObject(0)
        // The class needs a no-argument constructor and must be a WXModule, or creation or the
        // cast throws.
        Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance() as WXModule
    }.apply {
        // The event name is only printed. Each event's params are kept as a JSONObject, so
        // events() filters on the params' own type field.
        mWXSDKInstance = WXSDKInstance(activity) { name, params ->
            if (print) println("event $name ${JSON.toJSONString(params)}")
            events += params as JSONObject
        }
    }

    fun call(method: String, options: String? = null): JSONObject {
        // single() throws unless exactly one annotated method has this name, so overloaded module
        // methods cannot be called this way.
        val target = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JSMethod::class.java) }
        var answer: Any? = null
        // Keeps only the last value the module passes to the callback.
        val callback = JSCallback { answer = it }
        // Two-parameter methods get the parsed options, or null when none are given, then the
        // callback. All other methods get only the callback.
        val arguments = if (target.parameterCount == 2) arrayOf(options?.let(JSON::parseObject), callback) else arrayOf(callback)
        // With uiThread set, the method runs on the calling test thread. Otherwise it runs on a
        // new thread that is joined, so call() stays synchronous either way.
        if (target.getAnnotation(JSMethod::class.java).uiThread) {
            target.invoke(module, *arguments)
        } else {
            Thread { target.invoke(module, *arguments) }.apply { start() }.join()
        }
        if (print) println("$method(${options.orEmpty()}) -> ${JSON.toJSONString(answer)}")
        // The method must answer with a JSONObject before it returns. An answer arriving later
        // leaves answer null and the cast throws.
        return answer as JSONObject
    }

    fun events(type: String): List<JSONObject> = synchronized(events) { events.filter { it.getString("type") == type } }

    /**
     * Lets the module release what it holds, as when the page's Activity is destroyed.
     */
    fun destroy() = module.onActivityDestroy()
}

/**
 * Example: what a page does with the module on an Activity of its own, with the answers and events
 * printed; the device grants location and reports one GPS fix. Not a test (surefire skips it):
 * `mvn -q -B -o test -pl app -Dtest=CoachNativeLocationHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CoachNativeLocationHostExample {
    @Test
    fun pageScript() {
        // setup() takes the Activity through create, start and resume, as for a page on screen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Permission and an enabled GPS provider are set before start, so the module can begin
        // listening.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val host = UniAppPageHost(activity)
        host.call("getStatus")
        host.call("start", """{"intervalMs":1000,"enableSensors":true}""")
        // The fix is injected after start, so it reaches the listener the module registered. The
        // main looper is idled next to deliver it.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.58
            longitude = 113.08
            accuracy = 3f
        })
        shadowOf(Looper.getMainLooper()).idle()
        // getLast runs after the idle, so it can see the injected fix.
        host.call("getLast")
        host.call("getCorsProfiles")
        host.call("getExternalRtkState")
        host.call("getCorsState")
        host.call("stop")
        // Stops the module, then tears it down as the Activity would.
        host.destroy()
    }
}
