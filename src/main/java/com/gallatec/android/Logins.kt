package com.gallatec.android

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult

/**
 * Saved passwords, kept encrypted in a local database.
 *
 * All database work happens on a single worker thread; results and
 * failures are delivered back on the main thread.
 */
class Logins(context: Context) : Autocomplete.StorageDelegate {

    private val helper = Helper(context)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** The key that opens a name or a password. Unlocked lazily, the
     *  first time it is needed. Only ever read or written on the worker. */
    private var sealer: Sealer? = null

    init {
        // Deletion markers are only kept for a limited time.
        run {
            // Runs on the worker like all other work, so it is queued ahead of any later request.
            // A marker is purged once changed is more than MARKER_KEPT_MS before now.
            it.delete(
                "logins", "deleted = 1 AND changed < ?",
                arrayOf((System.currentTimeMillis() - MARKER_KEPT_MS).toString()),
            )
        }
    }

    override fun onLoginFetch(domain: String): GeckoResult<Array<Autocomplete.LoginEntry>> =
        entries { db ->
            val site = domain.lowercase()
            db.query(
                "logins",
                null,
                "deleted = 0 AND (host = ? OR host LIKE ? ESCAPE '\\')",
                arrayOf(site, "%." + Places.likeEscape(site)),
                null,
                null,
                null,
            )
        }

    override fun onLoginFetch(): GeckoResult<Array<Autocomplete.LoginEntry>> =
        entries { db -> db.query("logins", null, "deleted = 0", null, null, null, null) }

    private fun entries(
        query: (SQLiteDatabase) -> Cursor,
    ): GeckoResult<Array<Autocomplete.LoginEntry>> {
        val result = GeckoResult<Array<Autocomplete.LoginEntry>>()
        run(
            {
                query(it).use { cursor ->
                    if (cursor.count == 0) return@use emptyArray()
                    val sealer = sealer(it)
                    // Building by index and calling moveToNext once per element depends on count
                    // matching the rows the cursor returns.
                    Array(cursor.count) {
                        cursor.moveToNext()
                        val login = read(cursor, sealer, passwords = true)
                        Autocomplete.LoginEntry.Builder()
                            .guid(login.guid)
                            .origin(login.origin)
                            .formActionOrigin(login.formActionOrigin ?: "")
                            .username(login.username)
                            .password(login.password)
                            .build()
                    }
                }
            },
            { result.complete(emptyArray()) },
            { result.complete(it) },
        )
        return result
    }

    override fun onLoginSave(login: Autocomplete.LoginEntry) {
        // Only logins from web origins are saved.
        val origin = login.origin.takeIf { Urls.isWeb(it) } ?: return
        run { save(it, origin, login.username, login.password, login.formActionOrigin, login.guid) }
    }

    override fun onLoginUsed(login: Autocomplete.LoginEntry, usedFields: Int) {
        val guid = login.guid ?: return
        run {
            it.execSQL(
                "UPDATE logins SET last_used = ?, times_used = times_used + 1 WHERE guid = ?",
                arrayOf<Any>(System.currentTimeMillis(), guid),
            )
        }
    }

    /**
     * Whether the key that holds the passwords can be opened at all.
     */
    fun readable(done: (Boolean) -> Unit) {
        run(
            work = {
                // Deleted logins hold nothing that needs the key.
                val any = it.query("logins", arrayOf("guid"), "deleted = 0", null, null, null, null)
                    .use { cursor -> cursor.count != 0 }
                if (any) sealer(it)
                true
            },
            failed = { done(false) },
            done = done,
        )
    }

    /** Every saved login, without passwords, sorted by site and user name. */
    fun list(done: (List<LoginSummary>) -> Unit) {
        run({
            it.query("logins", null, "deleted = 0", null, null, null, "host").use { cursor ->
                if (cursor.count == 0) return@use emptyList()
                val sealer = sealer(it)
                List(cursor.count) {
                    cursor.moveToNext()
                    val login = read(cursor, sealer, passwords = false)
                    LoginSummary(login.guid, login.origin, login.username)
                }.sortedWith(compareBy({ it.site }, { it.username.lowercase() }))
            }
        }, done = done)
    }

    /** Everything that is kept of one login, including its password. */
    fun get(guid: String, done: (Login?) -> Unit) = run(
        {
            it.query("logins", null, "guid = ? AND deleted = 0", arrayOf(guid), null, null, null)
                .use { cursor -> if (cursor.moveToNext()) read(cursor, sealer(it), passwords = true) else null }
        },
        done = done,
    )

    fun edit(guid: String, username: String, password: String, done: () -> Unit) = run({
        val sealer = sealer(it)
        it.update(
            "logins",
            ContentValues().apply {
                // These labels must match the "$guid/$column" built in read(), so each label's
                // suffix has to be the exact column name.
                put("username", sealer.seal(username, "$guid/username"))
                put("password", sealer.seal(password, "$guid/password"))
                put("changed", System.currentTimeMillis())
            },
            "guid = ? AND deleted = 0",
            arrayOf(guid),
        )
    }, done = { done() })

    /**
     * Marks a login as deleted and clears its contents. The marker is
     * removed once it is older than [MARKER_KEPT_MS].
     */
    fun delete(guid: String, done: () -> Unit) = run({
        // The row is matched on guid alone, so deleting a marker again renews its changed time and
        // keeps it another full period.
        it.update(
            "logins",
            ContentValues().apply {
                put("deleted", 1)
                // A marker does not need anything the account could be read off of.
                put("username", "")
                put("password", "")
                put("note", "")
                put("changed", System.currentTimeMillis())
            },
            "guid = ?",
            arrayOf(guid),
        )
    }, done = { done() })

    /**
     * Removes every login, including deletion markers, and the key.
     * A new key is created the next time one is needed.
     */
    fun deleteAll(done: () -> Unit) = run({
        // The vault row is removed together with the logins it opens, so no login outlives its
        // key.
        it.delete("logins", null, null)
        it.delete("vault", null, null)
        sealer = null
    }, done = { done() })

    /**
     * Every login that is not deleted, with passwords and notes.
     */
    fun exportAll(done: (List<Login>) -> Unit) = run({
        it.query("logins", null, "deleted = 0", null, null, null, "host").use { cursor ->
            if (cursor.count == 0) return@use emptyList()
            val sealer = sealer(it)
            List(cursor.count) {
                cursor.moveToNext()
                read(cursor, sealer, passwords = true)
            }
        }
    }, done = done)

    /**
     * Whether saving on this origin was turned off.
     */
    fun isNeverSave(origin: String, done: (Boolean) -> Unit) = run(
        {
            it.query("never_save", arrayOf("origin"), "origin = ?", arrayOf(origin), null, null, null)
                .use { cursor -> cursor.count > 0 }
        },
        // On failure, treat the origin as one never to save on.
        failed = { done(true) },
        done = done,
    )

    fun neverSave(origin: String) = run {
        // Adding an origin that is already listed replaces its row and refreshes added instead of
        // failing on the primary key.
        it.insertWithOnConflict(
            "never_save",
            null,
            ContentValues().apply {
                put("origin", origin)
                put("added", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /** The origins on which saving has been turned off, sorted by origin. */
    fun neverSaveSites(done: (List<String>) -> Unit) = run({
        it.query("never_save", arrayOf("origin"), null, null, null, null, "origin").use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                cursor.getString(0)
            }
        }
    }, done = done)

    fun allowSaving(origin: String) = run { it.delete("never_save", "origin = ?", arrayOf(origin)) }

    /**
     * Sorts an import out into what is new and what is not.
     *
     * Entries are matched on site and user name together. A match with
     * an equal password is only counted; one with a different password
     * is offered as a replacement.
     */
    fun planImport(file: PasswordFile, done: (ImportPlan) -> Unit) = run({
        // If two live logins share site and user name, the one read last decides the comparison.
        val kept = HashMap<Pair<String, String>, String>()
        it.query("logins", null, "deleted = 0", null, null, null, null).use { cursor ->
            if (cursor.count > 0) {
                val sealer = sealer(it)
                while (cursor.moveToNext()) {
                    val login = read(cursor, sealer, passwords = true)
                    kept[login.origin to login.username] = login.password
                }
            }
        }
        val new = mutableListOf<ImportedLogin>()
        val changed = mutableListOf<ImportedLogin>()
        var unchanged = 0
        for (imported in file.logins) {
            val already = kept[imported.origin to imported.username]
            when {
                already == null -> new += imported
                already == imported.password -> unchanged++
                else -> changed += imported
            }
        }
        ImportPlan(file, new, unchanged, changed)
    }, done = done)

    /**
     * Saves the plan's new logins and the chosen replacements in one
     * transaction and reports how many were saved.
     */
    fun applyImport(plan: ImportPlan, replace: List<ImportedLogin>, done: (Int) -> Unit) = run({
        var imported = 0
        it.beginTransaction()
        try {
            // Each save() sees the rows inserted earlier in this transaction. A repeated site and
            // user name in the import therefore updates the first copy instead of adding a second.
            for (login in plan.new + replace) {
                save(
                    it, login.origin, login.username, login.password, login.formActionOrigin,
                    guid = null, note = login.note, changed = login.changed,
                )
                imported++
            }
            it.setTransactionSuccessful()
        } finally {
            // Any exception rolls back every saved login. The count is then never delivered,
            // because this call gives run() no failed callback.
            it.endTransaction()
        }
        imported
    }, done = done)

    /**
     * [note] null leaves the held note untouched.
     */
    private fun save(
        db: SQLiteDatabase,
        origin: String,
        username: String,
        password: String,
        formActionOrigin: String?,
        guid: String?,
        note: String? = null,
        changed: Long = 0,
    ) {
        val sealer = sealer(db)
        val now = System.currentTimeMillis()
        // A missing or future time is replaced by the current one.
        val stamp = changed.takeIf { it in 1..now } ?: now
        // An update goes to the login filed under the given guid if it
        // still exists, else to one with the same site and user name.
        val existing = guid?.takeIf { exists(db, it) } ?: findSame(db, sealer, origin, username)
        val guid = existing ?: UUID.randomUUID().toString()
        val row = ContentValues().apply {
            put("origin", origin)
            put("host", PasswordFiles.hostOf(origin))
            // The guid here is the one the row ends up under, existing or new, so the labels match
            // what read() rebuilds from the guid column.
            put("username", sealer.seal(username, "$guid/username"))
            put("password", sealer.seal(password, "$guid/password"))
            // An empty form action origin is not stored.
            formActionOrigin?.takeIf { it.isNotEmpty() }?.let { put("form_action_origin", it) }
            // An empty note is stored as "" without sealing; read() returns "" for an empty column
            // without opening it.
            if (note != null) put("note", if (note.isEmpty()) "" else sealer.seal(note, "$guid/note"))
            put("changed", stamp)
        }
        if (existing != null) {
            db.update("logins", row, "guid = ?", arrayOf(guid))
        } else {
            row.put("guid", guid)
            row.put("created", now)
            if (note == null) row.put("note", "")
            db.insertOrThrow("logins", null, row)
        }
    }

    /** Whether there is a still-alive password filed under this guid. */
    private fun exists(db: SQLiteDatabase, guid: String): Boolean =
        db.query("logins", arrayOf("guid"), "guid = ? AND deleted = 0", arrayOf(guid), null, null, null)
            .use { cursor -> cursor.count > 0 }

    /**
     * A linear search, because user names are stored encrypted.
     */
    private fun findSame(db: SQLiteDatabase, sealer: Sealer, origin: String, username: String): String? =
        db.query("logins", null, "origin = ? AND deleted = 0", arrayOf(origin), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val login = read(cursor, sealer, passwords = false)
                if (login.username == username) return@use login.guid
            }
            null
        }

    private fun read(c: Cursor, sealer: Sealer, passwords: Boolean): Login {
        fun text(column: String) = c.getString(c.getColumnIndexOrThrow(column))
        fun sealed(guid: String, column: String): String {
            val stored = text(column)
            // Empty columns come from blanked deletion markers and empty notes. They are returned
            // as they are, never passed to the key.
            return if (stored.isEmpty()) "" else sealer.open(stored, "$guid/$column")
        }
        val guid = text("guid")
        return Login(
            guid = guid,
            origin = text("origin"),
            username = sealed(guid, "username"),
            password = if (passwords) sealed(guid, "password") else "",
            note = if (passwords) sealed(guid, "note") else "",
            formActionOrigin = text("form_action_origin"),
            changed = c.getLong(c.getColumnIndexOrThrow("changed")),
        )
    }

    /**
     * The key lives in the same database as the logins it opens. It is
     * unlocked once and then cached; a new one is created when there is
     * none.
     */
    private fun sealer(db: SQLiteDatabase): Sealer {
        // The cache is only safe because every caller runs on the single worker thread.
        // deleteAll() resets it so the deleted key is not reused.
        sealer?.let { return it }
        var lockedKey = db.query("vault", arrayOf("locked_key"), null, null, null, null, null).use { cursor ->
            if (cursor.moveToNext()) cursor.getString(0) else null
        }
        // A stored key that no longer unlocks is only thrown away when no live login depends on
        // it. Otherwise Unreadable reaches run(), which calls the caller's failed callback.
        var key = lockedKey?.let(DeviceKey::unlock)
        // The stored key cannot be unlocked.
        if (lockedKey != null && key == null) {
            // Deletion markers hold nothing that needs the key; live logins
            // do, and those can no longer be read.
            val held = db.query("logins", arrayOf("guid"), "deleted = 0", null, null, null, null)
                .use { cursor -> cursor.count } > 0
            if (held) throw Unreadable()
            // At this point only deletion markers are left, so clearing both tables loses no
            // readable login. The vault row must go before the insert below, because the id = 1
            // check allows just one row.
            db.delete("logins", null, null)
            db.delete("vault", null, null)
        }
        if (key == null) {
            val created = DeviceKey.create()
            key = created.first
            lockedKey = created.second
            db.insertOrThrow("vault", null, ContentValues().apply {
                put("id", 1)
                put("locked_key", lockedKey)
            })
        }
        return Sealer(key).also { sealer = it }
    }

    /**
     * The stored key cannot be unlocked while logins still depend on it.
     */
    class Unreadable : Exception()

    /**
     * Results of this overload are dropped, and failures are only logged.
     */
    private fun run(work: (SQLiteDatabase) -> Unit) = run(work, done = {})

    /**
     * Both result and error are delivered on the main thread.
     */
    private fun <T> run(work: (SQLiteDatabase) -> T, failed: () -> Unit = {}, done: (T) -> Unit) {
        // A single thread keeps requests in submission order. For example, a save queued after
        // deleteAll() runs against an empty table.
        worker.execute {
            val result = try {
                work(helper.writableDatabase)
            } catch (e: Exception) {
                // SQLiteException, but also Unreadable from sealer().
                Log.e(TAG, "Saved passwords: ${e.javaClass.simpleName}")
                // Failures carry no detail to the caller. Only the exception's class name is
                // logged.
                main.post(failed)
                return@execute
            }
            main.post { done(result) }
        }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DATABASE, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE logins (" +
                    "guid TEXT PRIMARY KEY, origin TEXT NOT NULL, host TEXT NOT NULL, " +
                    "form_action_origin TEXT, username TEXT NOT NULL, password TEXT NOT NULL, " +
                    "note TEXT NOT NULL DEFAULT '', " +
                    "created INTEGER NOT NULL, changed INTEGER NOT NULL, " +
                    "last_used INTEGER NOT NULL DEFAULT 0, times_used INTEGER NOT NULL DEFAULT 0, " +
                    "deleted INTEGER NOT NULL DEFAULT 0)",
            )
            db.execSQL("CREATE INDEX logins_host ON logins (host)")
            db.execSQL("CREATE TABLE never_save (origin TEXT PRIMARY KEY, added INTEGER NOT NULL)")
            // The check on id limits the vault to one key.
            db.execSQL("CREATE TABLE vault (id INTEGER PRIMARY KEY CHECK (id = 1), locked_key TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        const val DATABASE = "logins.db"
        private const val TAG = "JaraLogins"

        // How long deletion markers are kept: one year.
        private const val MARKER_KEPT_MS = 365L * 24 * 60 * 60 * 1000
    }
}
