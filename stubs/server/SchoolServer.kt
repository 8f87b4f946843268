// Stands in for the school server (api.php), which can't be had here: the JDK's HttpsServer on loopback,
// state in memory, every reply computed from seed.json and what the clients sent. Started by the host
// part (Launch on port 8443, the tests on a free port); its certificate comes from the build (target/keys).
package de.sysarix.lerninsel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SchoolServer(port: Int = 0, seed: JSONObject = JSONObject(File("stubs/server/seed.json").readText())) {
    class Failure(val status: Int, message: String) : Exception(message)

    class Account(val id: String, val username: String, var password: String) {
        val classes = mutableSetOf<String>()
        var preferences = JSONObject().put("class_board", 0).put("school_board", 0).put("team_board", 0).put("team_class", "")
        val progress = JSONObject()
        val days = JSONObject()
        var xp = 0
        val lessons = LinkedHashMap<String, JSONObject>()
        val events = mutableSetOf<String>()
        val completed = mutableMapOf<String, String>()
        val points = mutableMapOf<String, Int>()
        val feedback = mutableListOf<JSONObject>()
    }

    class Beta(val id: String, val title: String, var question: JSONObject, val author: Account) {
        var status = "beta"
        val votes = mutableMapOf<String, Boolean>()
        var wrongAnswers = 0
        var correction: JSONObject? = null
        val confirmations = mutableSetOf<String>()
    }

    private val schoolName = seed.getString("school_name")
    private val quotaLimit = seed.getInt("quota_limit")
    val accounts = seed.getJSONArray("accounts").objects()
        .map { Account(it.getString("id"), it.getString("username"), it.getString("password")) }
    private val classes = seed.getJSONArray("classes").objects()
    private val assignments = seed.getJSONArray("assignments").objects()
    private val round = seed.getJSONObject("round")
    private val pool = round.getJSONArray("pool").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
    private val catalog = JSONObject(File("src/main/assets/catalog.json").readText())
    private val tokens = mutableMapOf<String, Account>()
    private val requests = mutableSetOf<String>()
    val betas = LinkedHashMap<String, Beta>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        val keys = KeyStore.getInstance("PKCS12")
        val password = "lerninsel".toCharArray()
        FileInputStream(System.getProperty("lerninsel.keystore", "target/keys/server.p12")).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        createContext("/") { exchange -> respond(exchange) }
        start()
    }

    val url get() = "https://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, reply) = try {
            if (!exchange.requestURI.path.endsWith("api.php")) throw Failure(404, "Unbekannte Adresse.")
            val action = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("action=") }?.removePrefix("action=").orEmpty()
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) { 200 to handle(action, body, exchange.requestHeaders.getFirst("Authorization").orEmpty()) }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "Ungültige Anfrage: ${error.message}")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(action: String, body: JSONObject, authorization: String): JSONObject {
        if (action == "login") {
            val account = accounts.firstOrNull { it.username == body.getString("username") && it.password == body.getString("password") }
                ?: throw Failure(401, "Benutzername oder Passwort falsch.")
            val token = UUID.randomUUID().toString()
            tokens[token] = account
            return JSONObject().put("token", token).put("account_id", account.id).put("username", account.username)
        }
        val token = authorization.removePrefix("Bearer ")
        val me = tokens[token] ?: throw Failure(401, "Sitzung abgelaufen. Bitte neu anmelden.")
        return when (action) {
            "logout" -> JSONObject().also { tokens.remove(token) }
            "password" -> {
                if (body.getString("old_password") != me.password) throw Failure(403, "Das alte Passwort stimmt nicht.")
                me.password = body.getString("new_password")
                JSONObject()
            }
            "catalog" -> catalog
            "sync" -> sync(me, body)
            "school" -> school(me)
            "self_class" -> {
                val joined = classes.firstOrNull { it.getString("code").equals(body.getString("code").trim(), true) }
                    ?: throw Failure(404, "Zugangscode nicht gefunden.")
                me.classes += joined.getString("id")
                JSONObject()
            }
            "self_preferences" -> {
                me.preferences = JSONObject().put("class_board", body.getInt("class_board")).put("school_board", body.getInt("school_board"))
                    .put("team_board", body.getInt("team_board")).put("team_class", body.getString("team_class"))
                JSONObject()
            }
            "feedback" -> once(body) {
                me.feedback += JSONObject().put("status", "Eingegangen").put("message", body.getString("message"))
                    .put("category", body.getString("category")).put("lesson_id", body.optString("lesson_id"))
                    .put("replies", JSONArray())
            }
            "complete" -> once(body) { complete(me, body) }
            "peer-share" -> peerShare(me, body)
            "peer-list" -> peerList(me)
            "peer-answer" -> beta(body).let { beta ->
                val q = beta.correction ?: beta.question
                if (q.getString("type") == "choice" && body.getInt("answer") != q.getInt("answer")) beta.wrongAnswers++
                score(beta, false)
            }
            "peer-vote" -> peerVote(me, body)
            "peer-check-correction" -> beta(body).let { beta ->
                if (beta.correction == null) throw Failure(409, "Kein Korrekturvorschlag offen.")
                if (beta.author == me) throw Failure(403, "Eigene Korrekturen kannst du nicht bestätigen.")
                beta.confirmations += me.id
                val online = beta.confirmations.size >= 2
                if (online) {
                    beta.question = beta.correction!!
                    beta.correction = null
                    beta.status = "approved"
                }
                score(beta, online)
            }
            else -> throw Failure(404, "Unbekannte Aktion.")
        }
    }

    private fun once(body: JSONObject, work: () -> Unit): JSONObject {
        if (body.getString("request_id") !in requests) work().also { requests += body.getString("request_id") }
        return JSONObject()
    }

    private fun berlinDay(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Berlin")).toLocalDate().toString()

    private fun sync(me: Account, body: JSONObject): JSONObject {
        body.getJSONArray("lessons").objects().forEach { me.lessons[it.getString("id")] = it }
        body.getJSONArray("deleted").let { ids -> (0 until ids.length()).forEach { me.lessons.remove(ids.getString(it)) } }
        body.getJSONArray("events").objects().filter { me.events.add(it.getString("id")) }.forEach { event ->
            val id = event.getString("question")
            val correct = event.getBoolean("correct")
            val now = event.getLong("at")
            val old = me.progress.optJSONObject(id) ?: JSONObject()
            val today = berlinDay(now)
            val freshDay = old.optString("rewardDay") != today
            val streak = if (!correct) 0 else old.optInt("streak", 0) + if (freshDay) 1 else 0
            val delay = if (correct) listOf(1, 3, 7, 14, 30)[(streak - 1).coerceIn(0, 4)] * 86_400_000L else 600_000L
            val earned = if (correct && freshDay) 10 else 0
            me.progress.put(id, JSONObject().put("streak", streak).put("due", now + delay)
                .put("rewardDay", if (correct) today else old.optString("rewardDay")).put("last", now))
            me.days.put(today, me.days.optInt(today) + earned)
            me.xp += earned
        }
        return JSONObject()
            .put("state", JSONObject().put("progress", me.progress).put("days", me.days).put("xp", me.xp))
            .put("lessons", JSONArray(me.lessons.values))
            .put("quota", JSONObject().put("used", me.lessons.size).put("limit", quotaLimit))
    }

    private fun catalogLesson(id: String) = catalog.getJSONArray("lessons").objects().firstOrNull { it.getString("id") == id }

    private fun complete(me: Account, body: JSONObject) {
        val lessonId = body.getString("lesson_id")
        me.completed[lessonId] = Instant.now().toString()
        val lesson = catalogLesson(lessonId)?.takeIf { lessonId in pool } ?: return
        val answers = body.getJSONObject("answers")
        val allRight = lesson.getJSONArray("questions").objects().filter { it.getString("type") == "choice" }
            .all { answers.optInt(it.getString("id"), -1) == it.getInt("answer") }
        if (!allRight) return
        val today = berlinDay(System.currentTimeMillis())
        me.points[today] = minOf(50, (me.points[today] ?: 0) + 10)
    }

    private fun ranked(rows: List<JSONObject>) = JSONArray(rows.sortedByDescending { it.getDouble("points") }.onEach { row ->
        row.put("rank", 1 + rows.count { it.getDouble("points") > row.getDouble("points") })
    })

    private fun row(name: String, points: Double) = JSONObject().put("name", name).put("points", points)

    private fun school(me: Account): JSONObject {
        fun opted(account: Account, flag: String) = account.preferences.optInt(flag) == 1
        fun total(account: Account) = account.points.values.sum().toDouble()
        val mine = classes.filter { it.getString("id") in me.classes }
        val teams = accounts.filter { opted(it, "team_board") && it.preferences.optString("team_class").isNotBlank() }
            .groupBy { it.preferences.getString("team_class") }.filterValues { it.size >= 2 }
        return JSONObject()
            .put("school_name", schoolName)
            .put("preferences", me.preferences)
            .put("classes", JSONArray(mine.map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("year", it.getInt("year")) }))
            .put("assignments", JSONArray(assignments.filter { it.getString("class_id") in me.classes }.map {
                JSONObject().put("title", it.getString("title")).put("lesson_id", it.getString("lesson_id"))
                    .put("due_at", it.getString("due_at")).put("completed_at", me.completed[it.getString("lesson_id")] ?: JSONObject.NULL)
            }))
            .put("round", JSONObject().put("title", round.getString("title")))
            .put("pool", JSONArray(pool.mapNotNull { id ->
                catalogLesson(id)?.let { lesson ->
                    JSONObject(lesson.toString()).put("subjectname", catalog.getJSONArray("fields").objects()
                        .first { it.getInt("id") == lesson.getInt("field") }.getString("title"))
                }
            }))
            .put("class_boards", JSONArray(mine.map { c ->
                val members = accounts.filter { c.getString("id") in it.classes && opted(it, "class_board") }
                JSONObject().put("name", c.getString("name")).put("rows", ranked(members.map { row(it.username, total(it)) }))
            }))
            .put("teams", ranked(teams.map { (id, members) ->
                row(classes.first { it.getString("id") == id }.getString("name"), members.map(::total).average()).put("members", members.size)
            }))
            .put("school_board", ranked(accounts.filter { opted(it, "school_board") }.map { row(it.username, total(it)) }))
            .put("feedback", JSONArray(me.feedback))
    }

    private fun peerShare(me: Account, body: JSONObject): JSONObject {
        val lessonId = body.getString("lesson_id")
        body.getJSONArray("questions").objects().forEach { q ->
            val id = "$lessonId:${q.getString("id")}"
            val existing = betas[id]
            if (existing == null) betas[id] = Beta(id, body.getString("title"), q, me)
            else if (existing.author == me && existing.status == "revision") {
                existing.correction = q
                existing.confirmations.clear()
            }
        }
        return JSONObject()
    }

    private fun peerList(me: Account) = JSONObject()
        .put("questions", JSONArray(betas.values.filter {
            (it.status == "beta" || (it.status == "revision" && it.correction != null)) && it.author != me && me.id !in it.votes
        }.map { JSONObject().put("id", it.id).put("title", it.title).put("question", it.correction ?: it.question) }))
        .put("own", JSONArray(betas.values.filter { it.author == me }.map {
            JSONObject().put("status", it.status).put("positive", it.votes.values.count { good -> good })
                .put("total", it.votes.size).put("prompt", it.question.getString("prompt"))
        }))

    private fun beta(body: JSONObject) = betas[body.getString("id")] ?: throw Failure(404, "Betafrage nicht gefunden.")

    private fun peerVote(me: Account, body: JSONObject): JSONObject {
        val beta = beta(body)
        if (beta.author == me) throw Failure(403, "Eigene Fragen kannst du nicht bewerten.")
        if (me.id in beta.votes) throw Failure(409, "Diese Frage hast du schon bewertet.")
        beta.votes[me.id] = body.getBoolean("good")
        val positive = beta.votes.values.count { it }
        val online = beta.status != "approved" && beta.votes.size >= 5 && positive * 100 >= beta.votes.size * 80
        if (online) beta.status = "approved"
        else if (beta.status == "beta" && beta.votes.size - positive >= 3) beta.status = "revision"
        return score(beta, online)
    }

    private fun score(beta: Beta, cameOnline: Boolean) = JSONObject()
        .put("score", JSONObject().put("positive", beta.votes.values.count { it }).put("total", beta.votes.size)
            .put("major", beta.votes.values.count { !it }).put("minor", beta.wrongAnswers))
        .put("came_online", cameOnline)
        .put("correction", beta.correction != null)
}
