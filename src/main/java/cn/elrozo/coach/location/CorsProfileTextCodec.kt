/*
 * Turns exported or pasted CORS account text into a CorsProfile. parse normalizes line endings,
 * drops blank lines and picks a path from the first line. The strict path demands each key in
 * fields exactly once. The loose path scans lines for known labels, gathers candidate port and
 * mountpoint options, then splits a URL-style host into its parts. Both paths fill a string map
 * that ends in toProfile, and the loose path writes through putLoose, which rejects a field given
 * two different values.
 */
package cn.elrozo.coach.location

import java.net.URI
import java.net.URLDecoder

/**
 * Parses both the app's strict export format and pasted provider-style CORS text.
 */
object CorsProfileTextCodec {
  /**
   * The trimmed first non-blank line must equal this for parse to choose the strict path, and
   * parseVersioned checks it again.
   */
  const val FORMAT_NAME = "CORS_PROFILE_V1"

  /**
   * Keys the strict format accepts; each must appear exactly once, in any order.
   */
  private val fields = listOf(
    "name",
    "host",
    "port",
    "mountpoint",
    "username",
    "password",
    "tls",
    "",
  )

  /**
   * Each pair maps a pasted label to the field it fills; several labels may share one field.
   */
  private val looseAliases = listOf(
    "" to "name",
    "" to "name",
    "" to "name",
    "" to "name",
    "" to "name",
    "" to "name",
    "profile" to "name",
    "name" to "name",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "" to "host",
    "caster" to "host",
    "server" to "host",
    "host" to "host",
    "" to "host",
    "url" to "host",
    "" to "host",
    "" to "port",
    "" to "port",
    "port" to "port",
    "mount point" to "mountpoint",
    "mountpoint" to "mountpoint",
    "" to "mountpoint",
    "" to "mountpoint",
    "" to "mountpoint",
    "" to "mountpoint",
    "" to "mountpoint",
    "mount" to "mountpoint",
    "source" to "mountpoint",
    "" to "username",
    "" to "username",
    "" to "username",
    "username" to "username",
    "account" to "username",
    "" to "username",
    "" to "username",
    "" to "username",
    "" to "username",
    "user" to "username",
    "password" to "password",
    "passwd" to "password",
    "" to "password",
    "" to "password",
    "" to "password",
    "pass" to "password",
    "" to "tls",
    "TLS/SSL" to "tls",
    "useTls" to "tls",
    "" to "tls",
    "TLS" to "tls",
    "SSL" to "tls",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
    "" to "",
  )

  /**
   * Keys are lowercased with everything but letters and digits dropped, so "TLS/SSL" is looked up
   * as "tlsssl"; a later pair with the same key replaces an earlier one.
   */
  private val looseAliasFields = looseAliases.associate { (label, name) -> normalizedFieldName(label) to name }

  // Longest labels first so that longer aliases win over their prefixes.
  private val looseFieldPattern = Regex(
    "(${looseAliases.sortedByDescending { it.first.length }.joinToString("|") { Regex.escape(it.first) }})",
    RegexOption.IGNORE_CASE
  )

  private val looseBulletPattern = Regex("")

  private val endpointPattern = Regex(
    "(?i)(?:ntrips?|https?)://[^\\s,，;；]+|(?:\\[[^\\]]+]|[A-Z0-9.-]+):\\d{1,5}/[^\\s,，;；]+"
  )

  private val joinedProviderPattern = Regex("")
  private val portOptionPattern = Regex("")
  private val wgs84Pattern = Regex("", RegexOption.IGNORE_CASE)
  private val mountpointOptionPattern = Regex("", RegexOption.IGNORE_CASE)

  fun template(): String = ""

  /**
   * Carriage returns become line feeds before splitting so blank-line filtering and the header
   * check work with any line ending.
   */
  fun parse(text: String): CorsProfile {
    val lines = text.replace("\r\n", "\n").replace('\r', '\n')
      .lineSequence()
      .filter(String::isNotBlank)
      .toList()
    return if (lines.firstOrNull()?.trim() == FORMAT_NAME) parseVersioned(lines) else parseLoose(lines)
  }

  private fun parseVersioned(lines: List<String>): CorsProfile {
    require(lines.firstOrNull()?.trim() == FORMAT_NAME) { "CORS资料格式错误：首行必须是 $FORMAT_NAME" }
    val values = linkedMapOf<String, String>()
    lines.drop(1).forEach { line ->
      val index = line.indexOf('=')
      // Rejects a line with no '=' or one that starts with '='.
      require(index > 0) { "" }
      val key = line.substring(0, index).trim()
      require(key in fields) { "$key" }
      val value = line.substring(index + 1)
      // put returns the previous value, so a repeated key fails here.
      require(values.put(key, value) == null) { "$key" }
    }
    // A missing key fails only after all lines are read.
    fields.forEach { field ->
      require(values.containsKey(field)) { "$field" }
    }
    // Strict mode skips the blank host and mountpoint checks and accepts only true or false for
    // booleans.
    return values.toProfile(allowLooseDefaults = false)
  }

  private fun parseLoose(lines: List<String>): CorsProfile {
    val values = linkedMapOf<String, String>()
    val portOptions = mutableListOf<Pair<String, String>>()
    val mountpointOptions = mutableListOf<Pair<String, String>>()
    // Holds a label seen with no value, so the lines after it can be read as port or mountpoint
    // options.
    var pendingField: String? = null
    lines.forEach { rawLine ->
      val line = looseBulletPattern.replaceFirst(rawLine.trim(), "")
      val joinedLine = line.replace(joinedProviderPattern) { " ${it.value}" }
      val matches = looseFieldPattern.findAll(joinedLine).toList()
      val handled = when {
        matches.isNotEmpty() -> {
          // A label's value runs from just after it to the start of the next match on the line; a
          // match ending at index 3 followed by one starting at 10 gives substring(4, 10).
          matches.forEachIndexed { index, match ->
            val field = looseAliasFields.getValue(normalizedFieldName(match.groupValues[1]))
            val valueEnd = matches.getOrNull(index + 1)?.range?.first ?: joinedLine.length
            val value = joinedLine.substring(match.range.last + 1, valueEnd)
            // A blank value arms pendingField, and a filled value for that same field clears it.
            if (value.isBlank()) pendingField = field else {
              putLoose(values, field, value)
              if (pendingField == field) pendingField = null
            }
          }
          true
        }
        // Reached only on lines with no label: while a port label is pending, a matching line adds
        // its first and second captured groups as a candidate.
        pendingField == "port" -> portOptionPattern.matchEntire(joinedLine)?.let {
          portOptions += it.groupValues[1] to it.groupValues[2]
          true
        } ?: false
        pendingField == "mountpoint" -> mountpointOptionPattern.matchEntire(joinedLine)?.let {
          mountpointOptions += it.groupValues[1] to it.groupValues[2]
          true
        } ?: false
        else -> false
      }
      // Fallback: split once and treat the left part as a label; failing that, take the first
      // endpoint-looking text as the host, minus trailing punctuation.
      if (!handled) {
        val parts = Regex("").split(joinedLine, 2)
        val field = parts.getOrNull(0)?.let { looseAliasFields[normalizedFieldName(it)] }
        if (field != null && parts.size == 2) {
          putLoose(values, field, parts[1])
        } else {
          endpointPattern.find(joinedLine)?.let { putLoose(values, "host", it.value.trimEnd('，', ',', '。', ';', '；')) }
        }
      }
    }
    // Options apply only when no port was found directly. A single option whose second group
    // matches wgs84Pattern wins; otherwise exactly one option must exist, or parsing fails.
    if (!values.containsKey("port") && portOptions.isNotEmpty()) {
      val port = portOptions.filter { wgs84Pattern.containsMatchIn(it.second) }.singleOrNull()
        ?: portOptions.singleOrNull()
        ?: throw IllegalArgumentException("")
      putLoose(values, "port", port.first)
    }
    if (!values.containsKey("mountpoint") && mountpointOptions.isNotEmpty()) {
      val mountpoint = mountpointOptions.filter { it.first.contains("", ignoreCase = true) || it.second.contains("") || it.second.contains("") }.singleOrNull()
        ?: mountpointOptions.singleOrNull()
        ?: throw IllegalArgumentException("CORS资料包含多个挂载点，无法自动选择")
      putLoose(values, "mountpoint", mountpoint.first)
    }
    // Fails when no field at all was recognized, before any endpoint expansion.
    require(values.isNotEmpty()) { "未识别到CORS账号资料" }
    expandEndpoint(values)
    return values.toProfile(allowLooseDefaults = true)
  }

  private fun expandEndpoint(values: MutableMap<String, String>) {
    val hostValue = values["host"]?.trim().orEmpty()
    val uri = runCatching {
      URI(if (hostValue.contains("://")) hostValue else "ntrip://$hostValue")
    }.getOrNull() ?: return
    val scheme = uri.scheme?.lowercase()
    val host = uri.host
    if (host == null || scheme !in setOf("ntrip", "ntrips", "http", "https")) return
    // The raw host is removed first, because putLoose would reject the bare host as a conflicting
    // value.
    values.remove("host")
    putLoose(values, "host", host)
    (uri.port.takeIf { it >= 0 } ?: when (scheme) {
      "http" -> 80
      "https" -> 443
      else -> null
    })?.let { putLoose(values, "port", it.toString()) }
    // These putLoose calls throw when a labeled field already holds a different value.
    uri.rawPath?.takeIf { it.isNotBlank() && it != "/" }?.let {
      putLoose(values, "mountpoint", decodeUrlPart(it).trim('/'))
    }
    uri.rawUserInfo?.let { userInfo ->
      val separator = userInfo.indexOf(':')
      // Text before the first ':' is the username and the rest, colons included, is the password;
      // with no ':' only a username is set.
      putLoose(values, "username", decodeUrlPart(userInfo.substring(0, if (separator >= 0) separator else userInfo.length)))
      if (separator >= 0) putLoose(values, "password", decodeUrlPart(userInfo.substring(separator + 1)))
    }
    if (scheme == "ntrips" || scheme == "https") putLoose(values, "tls", "true")
  }

  /**
   * Booleans become "true" or "false"; ports are re-rendered, so "02101" becomes "2101", while
   * non-digits pass through for toProfile to reject. putIfAbsent keeps the first value; repeating
   * it is allowed, a different one throws.
   */
  private fun putLoose(values: MutableMap<String, String>, field: String, rawValue: String) {
    val value = when (field) {
      "tls", "sendGga" -> rawValue.toBooleanField(field, true).toString()
      "port" -> rawValue.trim().let { digits -> digits.toIntOrNull()?.toString() ?: digits }
      "mountpoint" -> rawValue.trim().trimStart('/')
      else -> rawValue.trim().trimEnd('，', ',', '。', ';', '；')
    }
    val previous = values.putIfAbsent(field, value)
    require(previous == null || previous == value) { "$field" }
  }

  private fun Map<String, String>.toProfile(allowLooseDefaults: Boolean): CorsProfile {
    val host = this["host"]?.trim().orEmpty()
    val mountpoint = this["mountpoint"]?.trim().orEmpty().trimStart('/')
    if (allowLooseDefaults) {
      require(host.isNotBlank()) { "CORS资料无法识别服务器地址" }
      require(mountpoint.isNotBlank()) { "" }
    }
    val portText = this["port"]?.trim()
    // An absent port defaults to 2101, and a present but non-numeric one throws.
    val port = (if (portText == null) 2101 else portText.toIntOrNull())
      ?: throw IllegalArgumentException("CORS端口必须是数字")
    return CorsProfile(
      name = this["name"]?.trim()?.takeIf { it.isNotBlank() } ?: if (allowLooseDefaults) "" else "",
      host = host,
      port = port,
      mountpoint = mountpoint,
      username = this["username"].orEmpty(),
      password = this["password"].orEmpty(),
      useTls = this["tls"]?.toBooleanField("tls", allowLooseDefaults) ?: false,
      sendGga = this[""]?.toBooleanField("", allowLooseDefaults) ?: true,
    )
  }

  /**
   * Strict mode accepts only true or false; loose mode also maps the listed yes-like words to true
   * and no-like words to false. Anything else throws in both modes.
   */
  private fun String.toBooleanField(name: String, loose: Boolean): Boolean = when (trim().lowercase()) {
    "true" -> true
    "false" -> false
    "1", "y", "yes", "是", "开", "开启", "需要", "ssl", "https", "tls" -> loose || invalidBoolean(this, name)
    "0", "n", "no", "否", "关", "关闭", "不需要", "tcp", "http", "none" -> if (loose) false else invalidBoolean(this, name)
    else -> invalidBoolean(this, name)
  }

  private fun invalidBoolean(value: String, name: String): Nothing = throw IllegalArgumentException("$name")

  private fun normalizedFieldName(value: String): String = value.lowercase().filter { it.isLetterOrDigit() }

  /**
   * Percent-decodes as UTF-8; a malformed escape makes URLDecoder throw IllegalArgumentException.
   */
  private fun decodeUrlPart(value: String): String {
    return URLDecoder.decode(value.replace("+", ""), "UTF-8")
  }
}
