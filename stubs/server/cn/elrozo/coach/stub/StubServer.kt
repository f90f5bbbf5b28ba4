// Replacement for the coach backend, which can't be had here: one small HTTP server on this
// machine that answers the app's Retrofit calls in the envelope that data/network/ApiEnvelope
// parses ({"code", "data", "msg"}), computing each answer from its own state, which starts from
// the seed/*.json files beside it. Each area registers its endpoints in a Stub*.kt file. A handler
// that answers bytes serves a PNG image instead of an envelope.
package cn.elrozo.coach.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** An envelope answer with a code other than 200; [httpStatus] 404 answers as a missing route does. */
class StubError(val code: Int, message: String, val httpStatus: Int = 200) : RuntimeException(message)

class StubCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonElement,
    val state: StubState,
    /** The request body as sent (a multipart upload keeps its file here). */
    val bytes: ByteArray = ByteArray(0),
) {
    val bodyObject: JsonObject? get() = body.takeIf { it.isJsonObject }?.asJsonObject

    /** A value from the JSON or form body, else from the query. */
    fun param(name: String): String? =
        bodyObject?.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
            ?: query[name]

    fun require(name: String): String = param(name)?.takeIf { it.isNotBlank() }
        ?: throw StubError(400, "缺少参数 $name")

    fun int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default

    /** The user whose access-token this call carries; 401 without a valid one. */
    fun user(): JsonObject = state.userForToken(query["access-token"])
}

class StubServer(port: Int = 0) {
    val state = StubState()
    private val routes = HashMap<String, (StubCall) -> Any?>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Seen requests, newest last, as "METHOD path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        registerAuth()
        registerMain()
        registerRoad()
        registerPhoneGps()
        registerExam()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun route(path: String, handler: (StubCall) -> Any?) {
        routes[path] = handler
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += "${exchange.requestMethod} $path"
        val handler = routes[path]
        val body = exchange.requestBody.readBytes()
        val (status, answer) = if (handler == null) {
            404 to envelope(404, null, "not found")
        } else {
            val call = StubCall(exchange.requestMethod, path, parseQuery(exchange.requestURI.rawQuery), readBody(exchange, body), state, body)
            try {
                val data = synchronized(state) { handler(call) }
                200 to if (data is ByteArray) data else envelope(200, gson.toJsonTree(data), "ok")
            } catch (error: StubError) {
                error.httpStatus to envelope(error.code, null, error.message)
            }
        }
        val bytes = answer as? ByteArray ?: answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer is ByteArray) "image/png" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(code: Int, data: JsonElement?, message: String?) = JsonObject().apply {
        addProperty("code", code)
        add("data", data ?: JsonNull.INSTANCE)
        addProperty("msg", message)
    }

    private fun readBody(exchange: HttpExchange, body: ByteArray): JsonElement {
        val text = body.toString(Charsets.UTF_8)
        if (text.isBlank()) return JsonNull.INSTANCE
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.contains("x-www-form-urlencoded")) {
            return JsonObject().apply { parseQuery(text).forEach { (k, v) -> addProperty(k, v) } }
        }
        return runCatching { JsonParser.parseString(text) }.getOrDefault(JsonNull.INSTANCE)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        val gson: Gson = Gson()
    }
}

/** Runs the replacement server standalone: `-Dstub.port=8080` picks the port. */
fun main() {
    val server = StubServer(System.getProperty("stub.port")?.toIntOrNull() ?: 8080).start()
    println("Coach backend replacement listening on ${server.baseUrl}")
    println("Start the app with -Dcoach.server=${server.baseUrl}")
}
