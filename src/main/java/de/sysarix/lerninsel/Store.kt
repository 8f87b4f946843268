/*
 * Keeps the learning state of the signed-in account on the device and mirrors it with a server
 * over HTTPS. Connection data (server URL, account id, username and an AES-GCM encrypted token)
 * sit in one preferences file. Lessons, progress, XP, queued answer events and deletion tombstones
 * sit in a second file whose name depends on server and account. Answering a question updates
 * spaced-repetition progress locally and, when logged in, queues an event. sync later uploads
 * queued events, new own lessons and tombstones, adopts the server's state and replays events the
 * server has not yet seen; login must precede any authenticated api call.
 */
package de.sysarix.lerninsel

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class Store(val context: Context) {
  /**
   * Held for the whole of sync so two syncs never interleave; no other method takes it.
   */
  private val syncLock = Mutex()
  private val secure = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
  /**
   * Resolved on every access. With no account it is the file "learning"; otherwise it is
   * "learning_" plus the lowercase hex SHA-256 of baseUrl followed by accountId, so the same
   * account id on another server gets its own file.
   */
  val prefs
    get() = context.getSharedPreferences(
      if (accountId.isBlank()) "learning"
      else "learning_" + MessageDigest.getInstance("SHA-256")
        .digest((baseUrl + accountId).toByteArray())
        .joinToString("") { "%02x".format(it) },
      Context.MODE_PRIVATE
    )
  val accountId get() = secure.getString("account_id", "") ?: ""
  val username get() = secure.getString("username", "") ?: ""
  /**
   * A token that fails to decrypt reads as empty, so it also counts as logged out.
   */
  val loggedIn get() = accountId.isNotBlank() && token.isNotBlank()
  var syncMessage: String
    get() = prefs.getString("syncMessage", "Noch nicht synchronisiert") ?: ""
    set(value) {
      prefs.edit().putString("syncMessage", value).apply()
    }
  /**
   * A missing key yields an empty object or array; stored text that is not valid JSON makes the
   * constructor throw.
   */
  fun quota() = JSONObject(prefs.getString("quota", "{}") ?: "{}")
  fun events() = JSONArray(prefs.getString("events", "[]") ?: "[]")
  fun deleted() = JSONArray(prefs.getString("deleted", "[]") ?: "[]")
  var year: Int
    get() = prefs.getInt("year", 2)
    set(value) {
      prefs.edit().putInt("year", value).apply()
    }
  var baseUrl: String
    get() = secure.getString("url", "")!!
    set(value) {
      secure.edit().putString("url", value.trim()).apply()
    }
  /**
   * Loads the AES key under this alias from the Android Keystore, generating a GCM key without
   * padding on first use; every token read and write uses it.
   */
  private fun key(): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val existing = ks.getKey("lerninsel-token", null) as? SecretKey
    if (existing != null) return existing
    val keygen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    keygen.init(
      KeyGenParameterSpec.Builder(
        "lerninsel-token",
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return keygen.generateKey()
  }
  /**
   * Stored as the Base64 IV, a colon, then the Base64 ciphertext with its 128-bit GCM tag; each
   * write gets a fresh IV chosen by the cipher.
   */
  var token: String
    get() {
      val value = secure.getString("token", null) ?: return ""
      // A missing key, a wrong format or a failed tag check all read as an empty token.
      return runCatching {
        val parts = value.split(":")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
      }.getOrDefault("")
    }
    set(value) {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key())
      secure.edit().putString(
        "token",
        Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
          Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
      ).apply()
    }
  /**
   * Prefers the catalog cached by sync and falls back to the bundled catalog.json asset when none
   * is cached or the cached text fails to parse.
   */
  fun catalog(): JSONObject = runCatching {
    JSONObject(
      prefs.getString("catalog", null)
        ?: context.assets.open("catalog.json").bufferedReader().use { it.readText() }
    )
  }.getOrElse { JSONObject(context.assets.open("catalog.json").bufferedReader().use { it.readText() }) }
  fun own() = JSONArray(prefs.getString("own", "[]") ?: "[]")
  /**
   * Catalog lessons come before own lessons; any entry that parseLesson throws on is skipped.
   */
  fun lessons(): List<Lesson> {
    val result = mutableListOf<Lesson>()
    (catalog().getJSONArray("lessons").objects() + own().objects()).forEach {
      runCatching { parseLesson(it) }.getOrNull()?.let(result::add)
    }
    return result
  }
  /**
   * Validation runs first, so a rejected lesson throws before anything is stored; duplicate ids
   * are not checked.
   */
  fun saveOwn(lesson: JSONObject) {
    parseLesson(lesson)
    val lessons = own().apply { put(lesson) }
    prefs.edit().putString("own", lessons.toString()).apply()
  }
  /**
   * The tombstone is recorded even when no own lesson had that id, and the next sync sends it to
   * the server.
   */
  fun deleteOwn(id: String) {
    val lessons = JSONArray()
    own().objects().filter { it.getString("id") != id }.forEach(lessons::put)
    val tombstones = deleted().apply { put(id) }
    prefs.edit().putString("own", lessons.toString()).putString("deleted", tombstones.toString()).apply()
  }
  fun fields(): Map<Int, String> {
    val result = mutableMapOf<Int, String>()
    // If two fields share an id, the later title wins.
    catalog().getJSONArray("fields").objects().forEach { result[it.getInt("id")] = it.getString("title") }
    return result
  }
  fun progress() = JSONObject(prefs.getString("progress", "{}") ?: "{}")
  /**
   * A question with no progress entry gets Long.MAX_VALUE and so is never due.
   */
  fun due(question: Question) = (progress().optJSONObject(question.id)?.optLong("due", Long.MAX_VALUE) ?: Long.MAX_VALUE) <= System.currentTimeMillis()
  fun learned(question: Question) = progress().has(question.id)
  fun secure(question: Question) = (progress().optJSONObject(question.id)?.optInt("streak", 0) ?: 0) >= 3
  val xp get() = prefs.getInt("xp", 0)
  /**
   * For example, 250 XP gives 250 / 100 + 1 = level 3.
   */
  val level get() = xp / 100 + 1
  fun days() = JSONObject(prefs.getString("days", "{}") ?: "{}")
  fun todayXp() = days().optInt(LocalDate.now().toString(), 0)
  fun answer(question: Question, correct: Boolean): Int =
    applyAnswer(question.id, correct, System.currentTimeMillis(), true)
  /**
   * A correct answer raises the streak and earns 10 XP only on the first correct answer of a
   * Berlin calendar day; a wrong answer resets the streak and brings the question back after ten
   * minutes.
   */
  private fun applyAnswer(
    id: String,
    correct: Boolean,
    now: Long,
    enqueue: Boolean
  ): Int {
    val all = progress()
    val old = all.optJSONObject(id) ?: JSONObject()
    val today = Instant.ofEpochMilli(now)
      .atZone(ZoneId.of("Europe/Berlin"))
      .toLocalDate()
      .toString()
    val freshDay = old.optString("rewardDay") != today
    val streak = if (correct) {
      val raw = old.optInt("streak", 0)
      if (freshDay) raw + 1 else raw
    } else 0
    // Streak 2 answered correctly on a new day becomes 3, index 2, due in 7 days. Streak 7 caps at
    // index 4, 30 days. A correct answer after a same-day reset keeps streak 0, which clamps to
    // index 0, one day.
    val delay = if (correct) listOf(1, 3, 7, 14, 30)[(streak - 1).coerceIn(0, 4)] * 86_400_000L
    else 600_000L
    val earned = if (correct && freshDay) 10 else 0
    all.put(
      id,
      JSONObject()
        .put("streak", streak)
        .put("due", now + delay)
        .put("rewardDay", if (correct) today else old.optString("rewardDay"))
        .put("last", now)
    )
    val counted = days()
    // The day entry is written even when nothing was earned.
    counted.put(today, counted.optInt(today) + earned)
    val editor = prefs.edit()
      .putString("progress", all.toString())
      .putString("days", counted.toString())
      .putInt("xp", xp + earned)
    // Replays from sync pass false, so events the server has not seen are not queued twice.
    if (enqueue && loggedIn) {
      val queued = events().apply {
        put(
          JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("question", id)
            .put("correct", correct)
            .put("at", now)
        )
      }
      editor.putString("events", queued.toString())
    }
    // Progress, day totals, XP and the queue are committed in one edit.
    editor.apply()
    return earned
  }
  /**
   * Own lessons, queued events, tombstones and the cached catalog are kept.
   */
  fun clearLearning() {
    prefs.edit()
      .remove("progress")
      .remove("xp")
      .remove("days")
      .apply()
  }
  suspend fun api(
    action: String,
    payload: JSONObject? = null,
    authenticated: Boolean = true
  ): JSONObject {
    // Read on the caller's thread before switching to the IO dispatcher.
    val url = baseUrl
    val jwt = if (authenticated) token else ""
    val accountBound = loggedIn
    return withContext(Dispatchers.IO) {
      // Throws IllegalArgumentException for a non-HTTPS server or an authenticated call without a
      // logged-in account.
      require(url.startsWith("https://") && (!authenticated || accountBound)) {
        "Bitte im Profil an deinem Konto anmelden."
      }
      val connection = URL("$url/api.php?action=$action")
        .openConnection() as HttpsURLConnection
      try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 65_000
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer $jwt")
        // Without a payload the request stays a GET.
        if (payload != null) {
          connection.requestMethod = "POST"
          connection.doOutput = true
          connection.setRequestProperty("Content-Type", "application/json")
          connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        }
        val status = connection.responseCode
        // A missing body reads as "{}", so an empty error response gives the generic server error
        // text.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
          ?.bufferedReader()?.use { it.readText() } ?: "{}"
        val json = runCatching { JSONObject(text) }.getOrElse {
          throw IllegalStateException("Serverantwort nicht lesbar (HTTP $status).")
        }
        // Non-2xx responses throw with the server's error field when present.
        if (status !in 200..299) throw IllegalStateException(json.optString("error", "Serverfehler $status"))
        json
      } finally { connection.disconnect() }
    }
  }
  suspend fun login(server: String, name: String, password: String) {
    val uri = URI(server.trim())
    // Accepts only HTTPS addresses with a host and no user info, query or fragment.
    require(
      uri.scheme == "https" &&
        uri.host != null &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null
    ) { "Bitte eine gültige HTTPS-Serveradresse eingeben." }
    val previousUrl = baseUrl
    // api reads baseUrl, so it is set before the call and restored if the call fails.
    baseUrl = uri.toString()
    val result = try {
      api("login", JSONObject().put("username", name).put("password", password), false)
    } catch (error: Throwable) {
      baseUrl = previousUrl
      throw error
    }
    // Once account_id is written, prefs switches to that account's file.
    token = result.getString("token")
    secure.edit()
      .putString("account_id", result.getString("account_id"))
      .putString("username", result.getString("username"))
      .apply()
  }
  /**
   * Local credentials are cleared whether or not the server call succeeds; a failure is rethrown
   * afterwards.
   */
  suspend fun logout() {
    try {
      api("logout", JSONObject())
    } catch (error: Throwable) {
      token = ""
      secure.edit().remove("account_id").remove("username").apply()
      throw error
    }
    token = ""
    secure.edit().remove("account_id").remove("username").apply()
  }
  suspend fun sync(): Unit = syncLock.withLock {
    if (!loggedIn) return
    val syncAccount = accountId
    val syncServer = baseUrl
    val syncPrefs = prefs
    val currentEvents = events().objects()
    // Ids of own lessons the server already holds.
    val uploaded = JSONArray(prefs.getString("uploaded", "[]") ?: "[]").let { ids ->
      (0 until ids.length()).map { ids.getString(it) }.toSet()
    }
    // At most 25 new own lessons go per sync.
    val ownOutgoing = own().objects()
      .filter { it.getString("id") !in uploaded }
      .take(25)
    val sentOwnIds = ownOutgoing.map { it.getString("id") }.toSet()
    // Answers to questions of lessons not uploaded yet wait for a later sync
    val heldBack = own().objects().filter { it.getString("id") !in uploaded && it.getString("id") !in sentOwnIds }
    // Events for questions in lessons still waiting for upload stay queued.
    val heldBackIds = heldBack.flatMap { it.getJSONArray("questions").objects() }.map { it.getString("id") }.toSet()
    val outgoing = currentEvents
      .filter { it.getString("question") !in heldBackIds }
      .take(1000)
    val removed = deleted()
    // parseLesson throws on an invalid server lesson, which ends sync before anything is written.
    val catalog = api("catalog")
    catalog.getJSONArray("lessons").objects().forEach(::parseLesson)
    // Drop the result if the account or server changed meanwhile
    if (accountId != syncAccount || baseUrl != syncServer) return
    val result = api(
      "sync",
      JSONObject()
        .put("lessons", JSONArray(ownOutgoing))
        .put("events", JSONArray(outgoing))
        .put("deleted", removed)
    )
    if (accountId != syncAccount || baseUrl != syncServer) return
    val state = result.getJSONObject("state")
    val serverOwn = result.getJSONArray("lessons").objects()
    serverOwn.forEach(::parseLesson)
    val sentIds = outgoing.map { it.getString("id") }.toSet()
    // Recomputed from the current queue, so answers given while the requests ran are kept.
    val remaining = events().objects().filterNot { it.getString("id") in sentIds }
    // Own lessons created during the requests survive the server's list replacing the uploaded
    // ones.
    val addedDuring = own().objects().filter { it.getString("id") !in sentOwnIds && it.getString("id") !in uploaded }
    val sentDeleted = (0 until removed.length()).map { removed.getString(it) }.toSet()
    val current = deleted()
    // Tombstones added during the requests stay and also filter the merged lessons.
    val retainedDeleted = (0 until current.length())
      .map { current.getString(it) }
      .filterNot { it in sentDeleted }
    val mergedOwn = (serverOwn + addedDuring)
      .distinctBy { it.getString("id") }
      .filter { it.getString("id") !in retainedDeleted }
    // Writes to the file captured at the start, which the checks above keep equal to the current
    // account's file.
    syncPrefs.edit()
      .putString("uploaded", JSONArray(uploaded + sentOwnIds + serverOwn.map { it.getString("id") }).toString())
      .putString("catalog", catalog.toString())
      .putString("own", JSONArray(mergedOwn).toString())
      .putString("events", JSONArray(remaining).toString())
      .putString("deleted", JSONArray(retainedDeleted).toString())
      .putString("progress", state.getJSONObject("progress").toString())
      .putString("days", state.getJSONObject("days").toString())
      .putInt("xp", state.getInt("xp"))
      .putString("quota", result.getJSONObject("quota").toString())
      .apply()
    // Replay answers the server has not seen yet on top of its state
    remaining.forEach { applyAnswer(it.getString("question"), it.getBoolean("correct"), it.getLong("at"), false) }
    schoolRefresh()
    syncMessage = "Synchronisiert · ${java.time.LocalTime.now().withNano(0)}"
  }
}
