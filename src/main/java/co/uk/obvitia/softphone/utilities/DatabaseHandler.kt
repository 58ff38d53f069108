/*
 * Keeps one shared SQLite database holding the cdr, messages, numbers, contacts, extension,
 * smsTemplates and zohocontacts tables, and builds or migrates its schema. A fresh database gets
 * the version 1 tables from createTables, which then runs every upgradeToN step in order, so new
 * installs and upgraded ones end with the same schema. onUpgrade runs only the steps above the
 * stored version, and onOpen checks that six tables exist and reruns the whole creation when one
 * is missing. Every step uses IF NOT EXISTS or a hasColumn check, so running it twice leaves the
 * schema unchanged. Callers reach the database through getInstance, insert rows with save and
 * empty the tables with clearDb.
 */
package co.uk.obvitia.softphone.utilities

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import co.uk.obvitia.softphone.models.Extension

import kotlin.io.use

/**
 * The constructor is private, so the only instance comes from getInstance; DATABASE_VERSION
 * decides when SQLiteOpenHelper calls onCreate or onUpgrade.
 */
class DatabaseHandler private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        //call Your create tables method...
        createTables(db)
    }

    /**
     * Runs on each open: it lists the tables in sqlite_master and marks which of the six expected
     * ones are present. When db is null the cursor stays null, the loop is skipped, every entry
     * stays false and onCreate gets null, where each execSQL is skipped by the safe calls.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        var cursor: Cursor? = null
        if (db != null) {
            cursor = db.rawQuery("SELECT name FROM sqlite_master where type = 'table'", null)
        }

        val tables = HashMap<String, Boolean>()
        tables["cdr"] = false
        tables["messages"] = false
        tables["numbers"] = false
        tables["contacts"] = false
        tables[Extension.TABLE_NAME] = false
        tables["zohocontacts"] = false

        // Only names already in the map are flipped to true; any other table name is ignored.
        while (cursor != null && cursor.moveToNext()) {
            if (tables.containsKey(cursor.getString(cursor.getColumnIndex("name"))))
                tables[cursor.getString(cursor.getColumnIndex("name"))] = true
        }
        cursor?.close()

        // One missing table is enough to rerun the full creation, and the break keeps it to one
        // run per open; e.g. if only zohocontacts is missing, createTables runs once and adds just
        // that table.
        for (entry in tables.entries) {
            if (!entry.value) {
                onCreate(db)
                break
            }
        }

        super.onOpen(db)
    }

    /**
     * Each check is independent, so a database at version 5 runs upgradeTo6, upgradeTo7 and
     * upgradeTo8 in that order, and one at version 1 runs all seven. newVersion is not read.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2)
            upgradeTo2(db)
        if (oldVersion < 3)
            upgradeTo3(db)
        if (oldVersion < 4)
            upgradeTo4(db)
        if (oldVersion < 5)
            upgradeTo5(db)
        if (oldVersion < 6)
            upgradeTo6(db)
        if (oldVersion < 7)
            upgradeTo7(db)
        if (oldVersion < 8)
            upgradeTo8(db)
    }

    /**
     * Inserts one row and returns the new row id, or -1 when SQLiteDatabase.insert fails, for
     * example on a NOT NULL or primary key conflict.
     */
    fun save(contentValues: ContentValues, tableName: String): Long {
        return this.writableDatabase.insert(tableName, null, contentValues)
    }

    companion object {
        const val DATABASE_VERSION = 8
        const val DATABASE_NAME = "ObvitiaSoftphone"
        private var mInstance: DatabaseHandler? = null
        const val TAG = "DatabaseHandler"

        /**
         * Synchronized so two threads cannot build two helpers; the helper is built from the
         * application context, so the stored instance holds no Activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): DatabaseHandler {
            if (mInstance == null) {
                mInstance = DatabaseHandler(ctx.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Deletes every row from seven tables but keeps the tables and indexes. The use block
         * closes the shared writable database when it ends.
         */
        fun clearDb(context: Context) {
            val db = DatabaseHandler.getInstance(context).writableDatabase
            db.use {
                val CLEAR_EXTENSIONS_TABLE = "DELETE FROM " + Extension.TABLE_NAME + ";"
                db.execSQL("DELETE FROM cdr;")
                db.execSQL("DELETE FROM messages;")
                db.execSQL("DELETE FROM numbers;")
                db.execSQL("DELETE FROM contacts;")
                db.execSQL(CLEAR_EXTENSIONS_TABLE)
                db.execSQL("DELETE FROM smsTemplates;")
                db.execSQL("DELETE FROM zohocontacts;")
            }
        }

        /**
         * Version 1 schema: cdr is keyed by a text id, while messages and numbers use integer
         * keys.
         */
        private fun createTables(db: SQLiteDatabase?) {
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS cdr(" +
                        "id TEXT PRIMARY KEY, " +
                        "local_number TEXT NOT NULL, " +
                        "peer_number TEXT NOT NULL, " +
                        "start_date INTEGER NOT NULL, " +
                        "answer_date INTEGER, " +
                        "end_date INTEGER NOT NULL, " +
                        "direction INTEGER NOT NULL, " +
                        "call_status INTEGER NOT NULL, " +
                        "hangup_cause INTEGER NOT NULL" +
                        ")"
            )

            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS messages(" +
                        "id INTEGER PRIMARY KEY, " +
                        "message TEXT NOT NULL, " +
                        "segment TEXT NOT NULL, " +
                        "local_number TEXT NOT NULL, " +
                        "foreign_number TEXT NOT NULL, " +
                        "transaction_id TEXT, " +
                        "direction INTEGER NOT NULL DEFAULT 0, " +
                        "read INTEGER NOT NULL DEFAULT 0, " +
                        "date INTEGER NOT NULL" +
                        ")"
            )
            // foreign_date covers foreign_number then date; read_foreign is a partial index that
            // only holds rows whose read is not 1.
            db?.execSQL("CREATE INDEX IF NOT EXISTS foreign_date ON messages (foreign_number, date)")
            db?.execSQL("CREATE INDEX IF NOT EXISTS read_foreign ON messages (read, foreign_number) WHERE read != 1")

            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS numbers(" +
                        "id INTEGER PRIMARY KEY, " +
                        "number TEXT NOT NULL, " +
                        "name TEXT, " +
                        "description TEXT, " +
                        "status INTEGER NOT NULL, " +
                        "sms INTEGER NOT NULL, " +
                        "updated_at INTEGER NOT NULL, " +
                        "has_sms_permission INTEGER NOT NULL " +
                        ")"
            )
            db?.execSQL("CREATE INDEX IF NOT EXISTS sms_number ON numbers (updated_at, has_sms_permission)")

            //bring the database to the latest version
            upgradeTo2(db)
            // The steps run from 2 up to 8 because later ones change tables made by earlier ones,
            // e.g. upgradeTo3 adds a column to the contacts table that upgradeTo2 creates.
            upgradeTo3(db)
            upgradeTo4(db)
            upgradeTo5(db)
            upgradeTo6(db)
            upgradeTo7(db)
            upgradeTo8(db)
        }

        private fun upgradeTo2(db: SQLiteDatabase?) {
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS contacts(" +
                        "id INTEGER PRIMARY KEY, " +
                        "user_id INTEGER NOT NULL, " +
                        "number TEXT NOT NULL, " +
                        "first_name TEXT NOT NULL, " +
                        "number_alternate TEXT, " +
                        "last_name TEXT, " +
                        "company TEXT, " +
                        "gender TEXT, " +
                        "type INTEGER NOT NULL DEFAULT 1, " +
                        "email TEXT, " +
                        "birthday INTEGER, " +
                        "description TEXT, " +
                        "group_name TEXT, " +
                        "address TEXT, " +
                        "nickname TEXT, " +
                        "website TEXT, " +
                        "relationship TEXT, " +
                        "created_at INTEGER NOT NULL, " +
                        "updated_at INTEGER NOT NULL " +
                        ")"
            )
            db?.execSQL("CREATE INDEX IF NOT EXISTS number ON contacts (number)")
        }

        private fun upgradeTo3(db: SQLiteDatabase?) {
            // The repair in onOpen runs the steps again on tables that may have the column already.
            if (!hasColumn(db, "contacts", "added_by"))
                db?.execSQL("ALTER TABLE contacts ADD COLUMN added_by INTEGER DEFAULT NULL")
        }

        /**
         * A LIMIT 0 query returns no rows but still carries the column names, so getColumnIndex
         * gives -1 only when the column is absent; a null db gives false. The cursor is closed by
         * use.
         */
        private fun hasColumn(db: SQLiteDatabase?, table: String, column: String): Boolean =
            db?.rawQuery("SELECT * FROM $table LIMIT 0", null)?.use { it.getColumnIndex(column) != -1 } ?: false

        private fun upgradeTo4(db: SQLiteDatabase?) {
            val CREATE_EXTENSIONS_TABLE = ("CREATE TABLE IF NOT EXISTS "
                    + Extension.TABLE_NAME + "("
                    + Extension.KEY_ID + " INTEGER, "
                    + Extension.KEY_EID + " TEXT NOT NULL, "
                    + Extension.KEY_NAME + " TEXT, "
                    + Extension.KEY_EMAIL + " TEXT, "
                    + Extension.KEY_CALLER_ID + " TEXT, "
                    + Extension.KEY_INTERCOM + " TEXT, "
                    + Extension.KEY_IS_BLOCKED + " TEXT, "
                    + Extension.KEY_URI + " TEXT DEFAULT NULL)")

            db?.execSQL(CREATE_EXTENSIONS_TABLE)
            // Indexes added to contacts at version 4, on type and first_name.
            db?.execSQL("CREATE INDEX IF NOT EXISTS type ON contacts (type)")
            db?.execSQL("CREATE INDEX IF NOT EXISTS firstname ON contacts (first_name)")
        }

        private fun upgradeTo5(db: SQLiteDatabase?) {
            if (!hasColumn(db, "cdr", "caller_id_with_prefix"))
                db?.execSQL("ALTER TABLE cdr ADD COLUMN caller_id_with_prefix TEXT DEFAULT NULL")
        }

        private fun upgradeTo6(db: SQLiteDatabase?) {
            if (!hasColumn(db, "cdr", "transfer_to"))
                // SQLite accepts ADD without the COLUMN keyword, so this has the same effect as
                // the form in upgradeTo5.
                db?.execSQL("ALTER TABLE cdr ADD transfer_to TEXT DEFAULT NULL ")
        }

        private fun upgradeTo7(db: SQLiteDatabase?) {
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS smsTemplates(" +
                        "id INTEGER PRIMARY KEY, " +
                        "name TEXT, " +
                        "message TEXT, " +
                        "status INTEGER, " +
                        "created_at INTEGER NOT NULL, " +
                        "updated_at INTEGER NOT NULL " +
                        ")"
            )
        }

        private fun upgradeTo8(db: SQLiteDatabase?) {
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS zohocontacts(" +
                        "id INTEGER PRIMARY KEY, " +
                        "First_Name TEXT, " +
                        "Last_Name TEXT, " +
                        "Email TEXT, " +
                        "Phone TEXT " +
                        ")"
            )
        }
    }
}
