/*
 * Small RoomDatabase and Cursor extensions shared by the DAO implementations. Statements are
 * compiled, bound with SimpleSQLiteQuery.bind and closed by use, and query results are read fully
 * into a list before the cursor closes.
 */
package org.valnerex.mobile.app.model.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery

// The hand-written DAOs run their SQL through these, every value bound as a parameter.

internal fun RoomDatabase.execInsert(sql: String, vararg args: Any?): Long =
    compileStatement(sql).use { SimpleSQLiteQuery.bind(it, args); it.executeInsert() }

internal fun RoomDatabase.execUpdate(sql: String, vararg args: Any?): Int =
    compileStatement(sql).use { SimpleSQLiteQuery.bind(it, args); it.executeUpdateDelete() }

/**
 * Visits every row by position, so an empty result gives an empty list, and the returned list
 * never holds the open cursor.
 */
internal fun <T> RoomDatabase.queryRows(sql: String, vararg args: Any?, row: (Cursor) -> T): List<T> =
    query(SimpleSQLiteQuery(sql, args)).use { c -> List(c.count) { c.moveToPosition(it); row(c) } }

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the result.
 */
internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))

internal fun Cursor.stringOrNull(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

internal fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))

/**
 * SimpleSQLiteQuery.bind binds Booleans as 1 and 0, so any non-zero value reads back as true.
 */
internal fun Cursor.flag(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) != 0
