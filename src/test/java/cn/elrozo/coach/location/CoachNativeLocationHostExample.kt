package cn.elrozo.coach.location

import android.app.Activity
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

/**
 * The uni-app host's part for one page: it finds the module class through the plug-in's
 * registration, creates it on the page's Activity, calls its @JSMethod methods by name the way the
 * page script's `uni.requireNativePlugin("coachNativeLocation").start(options, callback)` does (on
 * the main thread, or on another thread where uiThread = false), and collects the global events.
 */
class UniAppPageHost(activity: Activity, private val print: Boolean = true) {
    val events: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    val module: WXModule = run {
        val registration = JSON.parseObject(File("../src/main/uni-plugin/coachNativeLocation/package.json").readText())
        val plugin = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android")
            .getJSONArray("plugins").getJSONObject(0)
        Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance() as WXModule
    }.apply {
        mWXSDKInstance = WXSDKInstance(activity) { name, params ->
            if (print) println("event $name ${JSON.toJSONString(params)}")
            events += params as JSONObject
        }
    }

    fun call(method: String, options: String? = null): JSONObject {
        val target = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JSMethod::class.java) }
        var answer: Any? = null
        val callback = JSCallback { answer = it }
        val arguments = if (target.parameterCount == 2) arrayOf(options?.let(JSON::parseObject), callback) else arrayOf(callback)
        if (target.getAnnotation(JSMethod::class.java).uiThread) {
            target.invoke(module, *arguments)
        } else {
            Thread { target.invoke(module, *arguments) }.apply { start() }.join()
        }
        if (print) println("$method(${options.orEmpty()}) -> ${JSON.toJSONString(answer)}")
        return answer as JSONObject
    }

    fun events(type: String): List<JSONObject> = synchronized(events) { events.filter { it.getString("type") == type } }

    fun destroy() = module.onActivityDestroy()
}

/**
 * Example: what a page does with the module on an Activity of its own, with the answers and events
 * printed. Without location permission the start is refused with the module's error payload.
 */
@RunWith(RobolectricTestRunner::class)
class CoachNativeLocationHostExample {
    @Test
    fun pageScript() {
        val host = UniAppPageHost(Robolectric.buildActivity(Activity::class.java).setup().get())
        host.call("getStatus")
        host.call("start", """{"intervalMs":1000,"enableSensors":true}""")
        host.call("getLast")
        host.call("getCorsProfiles")
        host.call("getExternalRtkState")
        host.call("getCorsState")
        host.call("stop")
        host.destroy()
    }
}
