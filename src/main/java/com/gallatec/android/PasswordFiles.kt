package com.gallatec.android

import java.net.IDN

/**
 * Reads and writes password-manager CSV exports.
 *
 * [read] finds the columns it needs by name, whatever their order. Rows are filed under their
 * web origin; rows with no web site (or an HTTP realm) and rows with an empty password are
 * counted instead of being filed.
 */
object PasswordFiles {

    /** Header names accepted for each column, in order of preference. */
    private val URL_COLUMNS = listOf("url", "login_uri", "website", "web site", "login url", "uri", "origin", "hostname")
    private val USERNAME_COLUMNS = listOf("username", "login_username", "user name", "login name", "login", "email", "user")
    private val PASSWORD_COLUMNS = listOf("password", "login_password", "pass")
    private val NOTE_COLUMNS = listOf("note", "notes", "extra", "comment", "comments")

    private const val FORM_ACTION_COLUMN = "formactionorigin"
    private const val HTTP_REALM_COLUMN = "httprealm"
    private const val CHANGED_COLUMN = "timepasswordchanged"

    /** The URL LastPass gives a secure note: not a web site. */
    private const val LASTPASS_NOTE = "http://sn"

    /** Thrown on a CSV with no header, or no URL or password column in it. */
    class NotAPasswordFile : Exception()

    /** [text] is the file's contents; a leading byte-order mark is dropped. */
    @Throws(NotAPasswordFile::class)
    fun read(text: String): PasswordFile {
        /**
         * A leading byte-order mark would otherwise stick to the first header name, so a first
         * column called "url" would not match.
         */
        val rows = parseCsv(text.removePrefix("\uFEFF"))
        val header = rows.firstOrNull()?.map { it.trim().lowercase() } ?: throw NotAPasswordFile()
        /**
         * Preference follows the name list, not the header's order. For the header "uri,url", the
         * "url" column at index 1 is chosen over "uri" at index 0.
         */
        fun column(names: List<String>): Int? = names.map { header.indexOf(it) }.firstOrNull { it >= 0 }
        val urlColumn = column(URL_COLUMNS) ?: throw NotAPasswordFile()
        val passwordColumn = column(PASSWORD_COLUMNS) ?: throw NotAPasswordFile()
        val usernameColumn = column(USERNAME_COLUMNS)
        val noteColumn = column(NOTE_COLUMNS)
        val formActionColumn = header.indexOf(FORM_ACTION_COLUMN).takeIf { it >= 0 }
        val httpRealmColumn = header.indexOf(HTTP_REALM_COLUMN).takeIf { it >= 0 }
        val changedColumn = header.indexOf(CHANGED_COLUMN).takeIf { it >= 0 }

        // Later rows for the same origin and username win.
        val filed = LinkedHashMap<Pair<String, String>, ImportedLogin>()
        var skipped = 0
        var withoutPassword = 0
        for (row in rows.drop(1)) {
            if (row.all { it.isBlank() }) continue // blank rows are ignored
            fun cell(column: Int?): String = column?.let { row.getOrNull(it) } ?: ""
            // Any text in the httprealm cell makes the row count as skipped, even when it has a
            // URL. A file without that column reads "" there, so no row is lost to it.
            val origin = cell(urlColumn).takeIf { cell(httpRealmColumn).isEmpty() }?.let(::firstWebOrigin)
            if (origin == null) { skipped++; continue } // no web site to file it under
            val password = cell(passwordColumn)
            // Only an empty cell counts here. The password is never trimmed, so one made of spaces
            // is filed as it stands.
            if (password.isEmpty()) { withoutPassword++; continue }
            val username = cell(usernameColumn).trim()
            // A later duplicate replaces the value but keeps the first row's place in the
            // LinkedHashMap order. The username is trimmed before keying, so "bob" and " bob"
            // collide.
            filed[origin to username] = ImportedLogin(
                origin,
                username,
                password,
                cell(noteColumn).trim(),
                originOf(cell(formActionColumn)),
                cell(changedColumn).trim().toLongOrNull() ?: 0L,
            )
        }
        return PasswordFile(filed.values.toList(), skipped, withoutPassword)
    }

    /**
     * The origin of the first web address in a URL cell. A cell may hold several addresses,
     * separated by commas, line breaks or spaces. A LastPass secure note has none.
     */
    private fun firstWebOrigin(cell: String): String? {
        if (cell.trim().equals(LASTPASS_NOTE, ignoreCase = true)) return null
        // Empty pieces from repeated separators yield null and are passed over. originOf trims
        // each piece, so the '\r' of a CRLF break does no harm.
        return cell.split(',', '\n', ' ').firstNotNullOfOrNull(::originOf)
    }

    /** Scheme, host (a bracketed IPv6 address or a name) and optional port at the start of a URL. */
    private val ADDRESS = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://(?:[^@/?#]*@)?(\\[[^\\]]+\\]|[^/:?#]+)(?::(\\d*))?")

    /** `foo.bar`, `foo.bar:8080/path`: a dotted host written without a scheme. */
    private val BARE_HOST = Regex("^[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+(:\\d+)?([/?#].*)?$")

    /** [address]'s http(s) origin, or null when it is no web site. */
    fun originOf(address: String): String? {
        var bare = address.trim()
        if (bare.isEmpty()) return null
        // A bare host is taken as https.
        if ("://" !in bare && BARE_HOST.matches(bare)) bare = "https://$bare"
        val match = ADDRESS.find(bare) ?: return null
        val scheme = match.groupValues[1].lowercase()
        if (scheme != "http" && scheme != "https") return null
        return try {
            val host = match.groupValues[2]
            val ascii = if (host.startsWith("[")) {
                // IPv6: nothing to convert.
                host.lowercase()
            } else {
                // IDN turns Unicode labels into their ASCII form and throws on labels it cannot
                // convert. The trailing dot is dropped so "example.com." and "example.com" share
                // an origin.
                IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).lowercase().trimEnd('.')
            }
            if (ascii.isEmpty()) return null
            val port = match.groupValues[3].toIntOrNull()
            val default = if (scheme == "https") 443 else 80
            if (port == null || port == default) "$scheme://$ascii" else "$scheme://$ascii:$port"
        } catch (error: IllegalArgumentException) {
            null // the host cannot be converted to ASCII
        }
    }

    /** The host inside [origin], lower-cased and without port. */
    fun hostOf(origin: String): String {
        val authority = origin.substringAfter("://").substringBefore('/')
        // "[::1]:8080" gives "[::1]". The colons inside the brackets are not taken for a port.
        val host = if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':')
        return host.lowercase()
    }

    /** Logins as a CSV this importer reads back; the name column holds each login's host. */
    fun write(logins: List<Login>): String {
        val out = StringBuilder("name,url,username,password,note\r\n")
        for (login in logins) {
            // read ignores the name column; url, username, password and note match the first name
            // in each list.
            listOf(hostOf(login.origin), login.origin, login.username, login.password, login.note)
                .joinTo(out, ",") { quote(it) }
            out.append("\r\n")
        }
        return out.toString()
    }

    /** [value] as a CSV field: quoted when it holds a separator, a quote or surrounding whitespace. */
    private fun quote(value: String): String {
        if (!value.any { it == ',' || it == '"' || it == '\n' || it == '\r' } && value == value.trim()) {
            return value
        }
        return "\"" + value.replace("\"", "\"\"") + "\""
    }

    /** RFC 4180: fields separated by commas, records by line breaks (LF, CR or CRLF); quoted fields may hold commas, breaks and doubled quotes. */
    fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted -> when (c) {
                    '"' -> if (text.getOrNull(i + 1) == '"') { field.append('"'); i++ } else quoted = false
                    else -> field.append(c) // commas and newlines inside quotes are the field's
                }
                // A quote inside an unquoted field opens quoting as well, so a"b,c"d reads as one
                // field, ab,cd.
                c == '"' -> quoted = true
                c == ',' -> { row.add(field.toString()); field.clear() }
                c == '\n' || c == '\r' -> {
                    // CRLF is a single break, so it does not leave an empty row.
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row.add(field.toString()); field.clear()
                    rows.add(row); row = mutableListOf()
                }
                else -> field.append(c)
            }
            i++
        }
        // A text without terminal break leaves the last record in the buffer.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString())
            rows.add(row)
        }
        return rows
    }
}
