// The main screens' endpoints of the backend's replacement (articles, home, invites, notices,
// messages, booking, cash-out, income, integral, students, recruit, statistics, field setup,
// regions, posters, user center, version, access), computed from seed/main.json and the writes
// made since, and the pictures they name. Seeded orders, integral records and visitors give their
// day as "days_ago", counted back from the server's today when it loads, so the figures of today
// and yesterday have records.
package cn.elrozo.coach.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.Locale

private fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }

private fun JsonObject.s(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

private fun <T> List<T>.page(call: StubCall, num: Int = 10): List<T> {
    val size = call.int("num", num).coerceAtLeast(1)
    return drop((call.int("page", 1) - 1).coerceAtLeast(0) * size).take(size)
}

private fun done(msg: String, vararg extra: Pair<String, Any?>) = mapOf("status" to 1, "msg" to msg) + extra

private fun now(pattern: String = "yyyy-MM-dd HH:mm:ss") = SimpleDateFormat(pattern, Locale.US).format(Date())

/** The time a seeded record's "days_ago" counts back from now; the key is taken out. */
private fun JsonObject.seededAt(): LocalDateTime = LocalDateTime.now().minusDays(remove("days_ago").asLong)

private fun JsonObject.copyWith(vararg pairs: Pair<String, Any?>): JsonObject = deepCopy().apply {
    pairs.forEach { (k, v) -> add(k, StubServer.gson.toJsonTree(v)) }
}

/** Mutable state of these endpoints, seeded from seed/main.json. */
private class MainStub(val seed: JsonObject) {
    fun arr(name: String): JsonArray = seed.getAsJsonArray(name)
    fun obj(name: String): JsonObject = seed.getAsJsonObject(name)
    var nextId = 1000
    fun newId(): String = (++nextId).toString()
    val seenNotices = HashMap<Int, MutableSet<String>>()
    val hashes = HashMap<String, Int>()
    val credentials = JsonArray()
    val records = JsonArray()

    init {
        arr("orders").objs().forEach { it.addProperty("pay_time", it.seededAt().toLocalDate().toString()) }
        arr("integral_records").objs().forEach { it.addProperty("created_at", it.seededAt().toLocalDate().toString()) }
        arr("visitors").objs().forEach { it.addProperty("created_at", it.seededAt().atZone(ZoneId.systemDefault()).toEpochSecond()) }
    }

    fun article(id: String) = arr("articles").objs().firstOrNull { it.s("id") == id } ?: throw StubError(404, "文章不存在")
    fun byField(name: String, fieldId: String) = arr(name).objs().filter { it.s("field_id") == fieldId }
    fun upsert(name: String, call: StubCall, keys: List<String>): JsonObject {
        val id = call.param("id").orEmpty()
        val row = arr(name).objs().firstOrNull { id.isNotBlank() && it.s("id") == id }
            ?: JsonObject().also { arr(name).add(it); it.addProperty("id", newId()) }
        keys.forEach { key -> call.bodyObject?.get(key)?.let { row.add(key, it) } ?: call.param(key)?.let { row.addProperty(key, it) } }
        return row
    }
    fun remove(name: String, id: String) {
        if (!arr(name).removeAll { it.asJsonObject.s("id") == id }) throw StubError(404, "记录不存在")
    }
    fun student(memberId: String) = arr("students").objs().firstOrNull { it.s("member_id") == memberId }
    fun points(day: LocalDate? = null): Int =
        arr("integral_records").objs().filter { day == null || it.s("created_at") == day.toString() }.sumOf { it.s("points").toIntOrNull() ?: 0 }
    fun income(day: LocalDate? = null): String =
        arr("orders").objs().filter { day == null || it.s("pay_time") == day.toString() }.sumOf { it.s("commission1").toBigDecimal() }.setScale(2).toPlainString()
    fun ranking(user: JsonObject): List<JsonObject> = (obj("integral").getAsJsonArray("others").objs() +
        JsonObject().apply { addProperty("nickname", user.s("nickname")); addProperty("head_portrait", user.s("head_portrait")); addProperty("jf", points().toString()) })
        .sortedByDescending { it.s("jf").toInt() }
    fun poster(id: String) = arr("posters").objs().firstOrNull { it.s("id") == id } ?: throw StubError(404, "海报不存在")
    fun posterDates() = arr("posters").objs().map { it.s("date") }.distinct().sortedDescending()
    fun region(list: String, key: String): JsonArray = obj(list).getAsJsonArray(key) ?: JsonArray()
    fun title(list: JsonArray, id: String, key: String = "title") = list.objs().firstOrNull { it.s("id") == id }?.s(key).orEmpty()
}

fun StubServer.registerMain() {
    val m = MainStub(state.seed("main"))
    val site = "https://m.drivecoach.example"
    // Seeded pictures are paths on this server ("/img/..."): each is served as a plain one-colour
    // PNG (of its row's width and height where the row gives them) and handed out with this
    // server's address, whatever its port.
    fun servePictures(element: JsonElement): Unit = when {
        element.isJsonArray -> element.asJsonArray.forEach(::servePictures)
        element.isJsonObject -> element.asJsonObject.let { row ->
            row.entrySet().forEach { entry ->
                val path = entry.value.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                if (path.startsWith("/img/")) {
                    val image = lazy { png(row.get("width")?.asInt ?: 600, row.get("height")?.asInt ?: 300) { _, _ -> path.hashCode() and 0xFFFFFF } }
                    route(path) { image.value }
                    entry.setValue(JsonPrimitive(baseUrl + path))
                } else servePictures(entry.value)
            }
        }
        else -> Unit
    }
    servePictures(m.seed)

    // Articles and home (main API; the article detail also on V1).
    val articleDetail = { call: StubCall ->
        val article = m.article(call.require("id"))
        mapOf("datail" to article, "url" to "$site/news/detail_g/${article.s("id")}")
    }
    route("/v2/article/details", articleDetail)
    route("/v1/article/details", articleDetail)
    route("/v2/article/more") { call ->
        val items = m.arr("articles").objs().filter { it.s("category_id") == call.require("category_id") }
        mapOf("count" to items.size, "list" to items.page(call))
    }
    route("/v2/index/jokes") { m.arr("jokes") }
    route("/v2/index/index") { _ ->
        val cats = m.arr("categories").objs().map { cat -> cat.copyWith("list" to m.arr("articles").objs().filter { it.s("category_id") == cat.s("id") }) }
        mapOf("cats" to cats, "joke" to m.arr("jokes").objs().firstOrNull())
    }
    route("/v2/index/banner") { m.arr("banners") }
    for (path in listOf("/v2/user/km-apply", "/v2/index/t", "/v2/user/share-anyl", "/v2/user/setup-data")) {
        route(path) { call -> call.user(); m.records.add(call.body.takeUnless { it.isJsonNull } ?: StubServer.gson.toJsonTree(call.query)); done("已提交") }
    }

    // Invites.
    val regUrl = { user: JsonObject -> "$site/reg?inviter=${user.s("id")}" }
    route("/v2/user/invite-msg") { call -> mapOf("msg" to m.seed.get("invite_msg").asString + regUrl(call.user())) }
    route("/v2/user/phone-reg") { call -> mapOf("url" to regUrl(call.user())) }
    // The student QR image, served here, encodes the student's registration page.
    route("/v2/user/c2s") { call -> mapOf("url" to "$baseUrl/v2/user/c2s-image?uid=${call.user().s("id")}") }
    route("/v2/user/c2s-image") { call -> qrPng("$site/stu/reg?coach=${call.require("uid")}") }
    route("/v2/default/invite") { call -> call.user(); m.records.add(call.body); done("邀请已发送") }

    // Messages and notices (notices on V1, the legacy ones on the main API).
    route("/v2/chat/index") { call -> call.user(); m.arr("messages").let { mapOf("count" to it.size(), "list" to it.objs().page(call, 20)) } }
    route("/v2/chat/info") { call -> m.arr("messages").objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "消息不存在") }
    route("/v2/chat/up-read") { call ->
        (m.arr("messages").objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "消息不存在")).addProperty("is_read", "1")
        done("已读")
    }
    val notice = { call: StubCall -> mapOf("info" to (m.arr("notices").objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "通知不存在"))) }
    val notices = { _: StubCall -> mapOf("count" to m.arr("notices").size(), "data" to m.arr("notices")) }
    // The newest notice pops up once per user.
    val newNotice = { call: StubCall ->
        val seen = m.seenNotices.getOrPut(call.user().get("id").asInt) { HashSet() }
        val latest = m.arr("notices").objs().maxByOrNull { it.s("id").toInt() }?.takeIf { seen.add(it.s("id")) }
        mapOf("data" to (latest ?: JsonNull.INSTANCE))
    }
    route("/v1/notice/notice", notice); route("/v2/index/notice", notice)
    route("/v1/notice/notices", notices); route("/v2/index/notices", notices)
    route("/v1/notice/new-notice", newNotice); route("/v2/index/new-notice", newNotice)
    route("/v2/k2/banner") { mapOf("k3" to m.arr("k3_banners")) }

    // Students, signups and booking (V1), student login log and binding (main API).
    route("/v1/coach/stus") { call ->
        val uid = call.user().s("id")
        val items = m.arr("students").objs()
        mapOf("count" to items.size, "data" to items.page(call).map { it.copyWith("uid" to uid) })
    }
    route("/v1/coach/bm") { call -> call.user(); m.arr("signups").let { mapOf("count" to it.size(), "list" to it.objs().page(call)) } }
    route("/v2/user/stu-log") { call ->
        val id = call.require("member_id")
        val student = m.student(id) ?: throw StubError(404, "学员不存在")
        mapOf("stu_info" to student, "list" to m.arr("login_logs").objs().filter { it.s("member_id") == id })
    }
    route("/v2/user/bind-phone") { call ->
        call.user()
        val phone = call.require("phone")
        if (m.arr("students").objs().any { it.s("phone") == phone }) throw StubError(400, "该学员已绑定")
        m.arr("students").add(JsonObject().apply {
            addProperty("member_id", m.newId()); addProperty("nickname", "学员" + phone.takeLast(4)); addProperty("phone", phone)
            addProperty("head_portrait", ""); addProperty("created_at", now("yyyy-MM-dd")); addProperty("status", "1")
        })
        done("添加成功")
    }
    val statusText = m.obj("booking_status_text")
    val booking = { row: JsonObject -> row.copyWith("status_txt" to statusText.s(row.s("status"))) }
    route("/v3/books/coach-list") { call ->
        val user = call.user()
        val day = call.require("day")
        val rows = m.arr("bookings").objs().filter { it.s("day") == day }
        mapOf(
            "coach" to mapOf("nickname" to user.s("nickname")),
            "is_self" to if (call.require("id") == user.s("id")) 1 else 0,
            "list" to (0 until 24).map { hour -> rows.filter { it.get("hour").asInt == hour }.map(booking) },
        )
    }
    route("/v3/books/status") { call ->
        val row = m.arr("bookings").objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "预约不存在")
        row.addProperty("status", call.require("status").toInt())
        done("约课状态已更新")
    }
    route("/v3/books/stu-list") { call -> call.user(); mapOf("list" to m.arr("bookings").objs().map(booking)) }
    route("/v3/books/coachs") { call -> mapOf("list" to listOf(call.user().publicUser())) }
    route("/v3/books/book") { call ->
        val user = call.user()
        m.arr("bookings").add(JsonObject().apply {
            addProperty("id", m.newId()); addProperty("day", call.require("day")); addProperty("hour", call.int("hour", 0))
            addProperty("nickname", user.s("nickname")); addProperty("head_portrait", ""); addProperty("km_txt", call.param("km_txt").orEmpty())
            addProperty("msg", call.param("msg").orEmpty()); addProperty("status", 0)
        })
        done("约课提交成功")
    }

    // Cash-out (balance, history and deposit on V1, the instructions on the main API) and income (V1).
    val cash = m.obj("cash")
    route("/v2/user/cash-txt") { mapOf("msg" to cash.s("txt")) }
    route("/v1/user/balance") { call -> call.user(); mapOf("balance" to cash.s("balance")) }
    route("/v1/cash/list") { call -> call.user(); m.arr("deposits").objs().groupBy { it.s("created_at").take(10) } }
    route("/v1/coach/deposit") { call ->
        call.user()
        val money = call.require("money").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw StubError(400, "请输入正确的提现金额")
        val balance = cash.s("balance").toBigDecimal()
        if (money > balance) throw StubError(400, "提现金额超出可提现余额")
        val name = call.require("realname")
        cash.addProperty("balance", (balance - money).setScale(2).toPlainString())
        m.arr("deposits").add(JsonObject().apply {
            addProperty("cash_sn", "C" + m.newId()); addProperty("created_at", now()); addProperty("cash_num", money.setScale(2).toPlainString())
            addProperty("remark", name); addProperty("status", "0"); addProperty("status_txt", "审核中")
        })
        done("提现申请已提交")
    }
    route("/v1/user/top-info") { call ->
        call.user()
        mapOf("total" to m.income(), "today_money" to m.income(LocalDate.now()), "yestday_money" to m.income(LocalDate.now().minusDays(1)))
    }
    route("/v1/order/center") { call -> call.user(); m.arr("orders").let { mapOf("count" to it.size(), "list" to it.objs().page(call)) } }

    // Integral (main API).
    val integral = m.obj("integral")
    route("/v2/user/earn") { call ->
        val user = call.user()
        integral.copyWith("mingci" to (m.ranking(user).indexOfFirst { it.s("nickname") == user.s("nickname") } + 1).toString(),
            "today" to m.points(LocalDate.now()).toString(), "yestday" to m.points(LocalDate.now().minusDays(1)).toString())
    }
    route("/v2/jf/total") { call -> call.user(); m.points() }
    route("/v2/jf/cfg") { integral.getAsJsonArray("tasks") }
    route("/v2/jf/rank") { call ->
        val user = call.user()
        val ranks = m.ranking(user)
        mapOf("city_name" to integral.s("city_name"), "pm" to (ranks.indexOfFirst { it.s("nickname") == user.s("nickname") } + 1).toString(),
            "points" to m.points().toString(), "data" to ranks)
    }
    route("/v2/jf/jfs") { call ->
        call.user()
        val items = m.arr("integral_records").objs().sortedByDescending { it.s("created_at") }
        mapOf("total" to m.points().toString(), "count" to items.size, "list" to items.page(call))
    }
    val addPoints = { call: StubCall ->
        call.user()
        m.arr("integral_records").add(JsonObject().apply {
            addProperty("type_name", call.require("type_name")); addProperty("points", call.int("points", 0).toString()); addProperty("created_at", now("yyyy-MM-dd"))
        })
        done("积分已添加")
    }
    route("/v2/jf/add", addPoints); route("/v2/jf/up", addPoints)

    // Recruit leads, nearest first (main API).
    route("/v2/recruit/list") { call ->
        val lat = call.param("lat")?.toDoubleOrNull() ?: 0.0
        val lon = call.param("lon")?.toDoubleOrNull() ?: 0.0
        val leads = m.arr("recruit").objs().sortedBy { (it.get("lat").asDouble - lat).let { d -> d * d } + (it.get("lon").asDouble - lon).let { d -> d * d } }
        mapOf("count" to leads.size, "list" to leads.page(call).map { it.deepCopy().apply { remove("phone") } })
    }
    route("/v2/recruit/phone") { call ->
        val lead = m.arr("recruit").objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "线索不存在")
        if (lead.s("phone").isBlank()) mapOf("status" to "-1", "msg" to "该线索未留手机号") else mapOf("phone" to lead.s("phone"))
    }

    // Visitor statistics (main API).
    route("/v2/data/list") { call -> call.user(); m.arr("visitors").let { mapOf("count" to it.size(), "list" to it.objs().sortedByDescending { v -> v.get("created_at").asLong }.page(call)) } }
    route("/v2/data/zy") { call ->
        call.user()
        val days = m.arr("visitors").objs().map { Instant.ofEpochSecond(it.get("created_at").asLong).atZone(ZoneId.systemDefault()).toLocalDate() }
        val today = LocalDate.now()
        mapOf(
            "zy" to mapOf("month" to days.count { YearMonth.from(it) == YearMonth.from(today) }, "yest" to days.count { it == today.minusDays(1) }, "tody" to days.count { it == today }),
            "week" to (6L downTo 0L).map { today.minusDays(it) }.map { day -> mapOf("day" to day.toString().substring(5), "nums" to days.count { it == day }) },
        )
    }

    // Field setup: start voices, lights, judge rules, random lights, road projects (main API).
    route("/v2/field/starts") { call -> m.byField("start_voices", call.require("field_id")).sortedBy { it.s("sort").toIntOrNull() ?: 0 } }
    route("/v2/field/answers") { call -> call.require("field_id"); m.obj("light_answers") }
    route("/v2/field/lights") { call -> m.byField("lights", call.require("field_id")).sortedBy { it.s("sort").toIntOrNull() ?: 0 } }
    route("/v2/field/add-start") { call -> call.require("field_id"); m.upsert("start_voices", call, listOf("field_id", "sort", "title", "limiting")); done("起步语音已保存") }
    route("/v2/field/del-start") { call -> m.remove("start_voices", call.require("id")); done("起步语音已删除") }
    route("/v2/field/add-light") { call -> call.require("field_id"); m.upsert("lights", call, listOf("field_id", "sort", "title", "limiting", "answer")); done("灯光题目已保存") }
    route("/v2/field/del-light") { call -> m.remove("lights", call.require("id")); done("灯光题目已删除") }
    route("/v2/lky/item-list") { m.arr("judge_items") }
    route("/v2/lky/rules") { call -> m.byField("judge_rules", call.require("field_id")) }
    route("/v2/lky/rules-save") { call ->
        call.require("field_id")
        m.upsert("judge_rules", call, listOf("field_id", "item_id", "itme_name", "type_id", "val", "erro_msg"))
        done("评判规则已保存")
    }
    route("/v2/lky/rules-del") { call -> m.remove("judge_rules", call.require("id")); done("评判规则已删除") }
    route("/v2/lky/get-voice") { call -> mapOf("list" to "$site/voice/${call.require("text").hashCode().toUInt()}.mp3") }
    // The drill shows the answers' names, from the answer dictionary.
    route("/v2/field/random-light") { call ->
        m.byField("lights", call.require("field_id")).shuffled().map { light -> light.copyWith("answer" to light.getAsJsonArray("answer").map { m.obj("light_answers").s(it.asString) }) }
    }

    // Field managers (main API).
    route("/v2/field/manager") { call ->
        val user = call.user()
        val rows = m.arr("managers").objs().filter { it.s("field_id") == call.require("field_id") }
        mapOf(
            "manager" to (rows.firstOrNull { it.s("status") == "1" } ?: JsonNull.INSTANCE),
            "is_manager" to if (rows.any { it.s("status") == "1" && it.s("member_id") == user.s("id") }) "1" else "0",
            "applied" to if (rows.any { it.s("member_id") == user.s("id") }) "1" else "0",
        )
    }
    route("/v2/field/manager-apply") { call ->
        val user = call.user()
        val fieldId = call.require("field_id")
        if (m.arr("managers").objs().any { it.s("field_id") == fieldId && it.s("member_id") == user.s("id") }) throw StubError(400, "已提交过申请")
        m.arr("managers").add(JsonObject().apply {
            addProperty("field_id", fieldId); addProperty("member_id", user.get("id").asInt); addProperty("nickname", user.s("nickname"))
            addProperty("head_portrait", user.s("head_portrait")); addProperty("phone", user.s("phone")); addProperty("status", "0"); addProperty("applied_at", now())
        })
        done("申请已提交，等待审核")
    }
    route("/v2/field/manager-mine") { call ->
        val id = call.user().s("id")
        mapOf("is_manager" to if (m.arr("managers").objs().any { it.s("member_id") == id && it.s("status") == "1" }) "1" else "0")
    }

    // Regions and schools (V1).
    route("/provinces/school") { call -> m.region("schools", call.require("city_id")) }

    // K3 interaction poster (V2 host), for the exam fields of the pickers (seed/road.json).
    val fieldIds = state.seed("road").getAsJsonArray("provinces").objs()
        .flatMap { it.getAsJsonArray("cities").objs() }.flatMap { it.getAsJsonArray("fields").objs() }.map { it.s("id") }
    route("/v1/k3/hb") { call ->
        val fieldId = call.require("field_id")
        if (fieldId !in fieldIds) throw StubError(404, "考场不存在")
        mapOf("data" to mapOf("img" to "$baseUrl/v1/k3/hb-image?field_id=$fieldId&phone=${call.param("phone").orEmpty()}"))
    }
    route("/v1/k3/hb-image") { call -> png(600, 900) { _, _ -> call.require("field_id").hashCode() and 0xFFFFFF } }

    // Posters: published materials, the daily feed, and created certificates (main API).
    route("/v2/poster/dates") { call ->
        val dates = m.posterDates().take(call.int("limit", 30))
        val byDate = { date: String -> m.arr("posters").objs().filter { it.s("date") == date } }
        if (call.param("daily") == "1") {
            mapOf("status" to 1, "server_date" to now("yyyy-MM-dd"), "days" to dates.map { date ->
                mapOf("date" to date, "date_key" to date.replace("-", ""), "label" to date.substring(5), "posters" to byDate(date).mapIndexed { i, p ->
                    mapOf("id" to p.s("id"), "position" to i + 1, "thumbnail_url" to p.s("thumb_url"), "status" to if (p.get("locked").asBoolean) "locked" else "open",
                        "click_tip" to "", "width" to p.get("width").asInt, "height" to p.get("height").asInt, "version" to p.s("version"))
                })
            })
        } else {
            mapOf("dates" to dates.map { date -> mapOf("date" to date, "count" to byDate(date).size, "cover_thumb_url" to byDate(date).first().s("thumb_url")) })
        }
    }
    route("/v2/poster/index") { call ->
        val id = call.param("id")
        if (id != null) {
            val poster = m.poster(id)
            if (poster.get("locked").asBoolean) {
                mapOf("status" to 0, "code" to "POSTER_LOCKED", "msg" to "完成一笔有效订单后可使用该海报",
                    "order_summary" to mapOf("valid_order_count" to 0, "valid_invited_coach_count" to 0))
            } else {
                mapOf("status" to 1, "item" to poster)
            }
        } else {
            val date = call.require("date")
            mapOf("date" to date, "items" to m.arr("posters").objs().filter { it.s("date") == date && !it.get("locked").asBoolean })
        }
    }
    route("/v2/crede/stus") { call -> call.user(); mapOf("data" to m.arr("students").objs().map { mapOf("id" to it.s("member_id"), "nickname" to it.s("nickname"), "phone" to it.s("phone")) }) }
    // The multipart body's file part is kept and served at the new path handed back.
    route("/v2/file/upload") { call ->
        call.user()
        val text = String(call.bytes, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"file\"").takeIf { it >= 0 } ?: throw StubError(400, "缺少参数 file")
        val start = text.indexOf("\r\n\r\n", part) + 4
        val image = call.bytes.copyOfRange(start, text.indexOf("\r\n" + text.substringBefore("\r\n"), start))
        val path = "/uploads/poster-${m.newId()}.png"
        route(path) { image }
        mapOf("path" to baseUrl + path)
    }
    route("/v2/crede/add-crede") { call ->
        call.user()
        val id = m.newId()
        m.credentials.add(JsonObject().apply {
            addProperty("id", id); addProperty("title", call.require("title")); addProperty("path", call.require("path")); addProperty("stu_id", call.require("stu_id"))
        })
        done("海报已保存", "id" to id)
    }
    route("/v2/crede/info") { call ->
        val user = call.user()
        val item = m.credentials.objs().firstOrNull { it.s("id") == call.require("id") } ?: throw StubError(404, "海报不存在")
        mapOf("data" to item.copyWith("head_portrait" to user.s("head_portrait"), "instr" to "${m.student(item.s("stu_id"))?.s("nickname").orEmpty()} · ${item.s("title")}"))
    }

    // User center: QR codes, address name, profile edits, user hash, WeChat binding, log-off.
    // The coach's QR image, served here, encodes the coach's lesson page.
    route("/v2/user/qr") { call -> mapOf("url" to "$baseUrl/v2/user/qr-image?uid=${call.user().s("id")}") }
    route("/v2/user/qr-image") { call -> qrPng("$site/coach/lesson?uid=${call.require("uid")}") }
    route("/v2/user/my-qr") { call -> mapOf("url" to "$site/qr?uid=${call.user().s("id")}&url=${call.require("url")}") }
    route("/v2/user/info-name") { call ->
        val user = call.user()
        val cities = m.region("cities", user.s("provinces"))
        val part = { id: String, title: String -> mapOf("id" to id, "title" to title) }
        mapOf("data" to mapOf(
            "province" to part(user.s("provinces"), m.title(m.arr("provinces"), user.s("provinces"))),
            "city" to part(user.s("city"), m.title(cities, user.s("city"))),
            "sch" to part(user.s("school_id"), m.title(m.region("schools", user.s("city")), user.s("school_id"), "name")),
        ))
    }
    route("/v2/user/editor") { call ->
        val user = call.user()
        val names = mapOf("province_id" to "provinces", "city_id" to "city", "nickname" to "nickname", "realname" to "realname",
            "address" to "address", "about" to "about", "school_id" to "school_id")
        val body = call.bodyObject ?: throw StubError(400, "缺少参数")
        body.entrySet().forEach { (key, value) -> user.addProperty(names[key] ?: throw StubError(400, "不支持修改 $key"), value.asString) }
        if (body.has("school_id")) user.addProperty("school_name", m.title(m.region("schools", user.s("city")), user.s("school_id"), "name"))
        done("已保存")
    }
    route("/v2/user/up-phone") { call ->
        val user = call.user()
        val phone = call.require("phone")
        if (state.smsCodes[phone] != call.require("code")) throw StubError(400, "验证码错误")
        if (state.userBy("phone", phone) != null) throw StubError(400, "该手机号已被使用")
        state.smsCodes.remove(phone)
        user.addProperty("phone", phone)
        done("手机号已保存")
    }
    route("/v2/user/en-hash") { call ->
        val user = call.user()
        call.require("mod_id")
        state.newToken().also { m.hashes[it] = user.get("id").asInt }.let { mapOf("hash" to it) }
    }
    route("/v2/user/de-hash") { call ->
        val user = state.user(m.hashes[call.require("hash")] ?: throw StubError(404, "用户标识无效"))
        mapOf("member_id" to user.s("id"), "phone" to user.s("phone"), "nickname" to user.s("nickname"))
    }
    route("/v2/user/wx-bind") { call -> mapOf("status" to if (call.user().get("wx_openid")?.isJsonNull == false) 1 else 0) }
    val bindWx = { call: StubCall ->
        val user = call.user()
        val openid = state.wechatGrants.get(call.require("code"))?.asString ?: throw StubError(400, "微信授权码无效")
        if (state.userBy("wx_openid", openid) != null) throw StubError(400, "该微信已绑定其他账号")
        user.addProperty("wx_openid", openid)
        done("微信已绑定")
    }
    route("/wx/bind-wx", bindWx); route("/wx/bind2", bindWx)
    route("/v2/default/log-off") { call ->
        val id = call.user().get("id").asInt
        state.users.removeAll { it.asJsonObject.get("id").asInt == id }
        state.accessTokens.values.removeAll { it.first == id }
        state.refreshTokens.values.removeAll { it == id }
        done("账号已注销")
    }

    // Version and access.
    route("/v2/ver/up") { call -> call.require("appid"); m.obj("version") }
    route("/v3/my/auth-list") { call -> call.user(); mapOf("list" to m.arr("auth_list")) }
    route("/v3/my/get-vip") { call -> call.user(); m.obj("vip") }
    route("/v2/auth/cfg") { m.arr("auth_list") }
    route("/v2/auth/own") { call -> call.user(); m.arr("auth_list") }
}

private fun JsonArray.removeAll(predicate: (JsonElement) -> Boolean): Boolean {
    val hits = filter(predicate)
    hits.forEach { remove(it) }
    return hits.isNotEmpty()
}
