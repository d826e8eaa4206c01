/*
 * Exposes the _ID values of a Cursor's rows as a PositionFlow, starting at the position whose id
 * equals initialValue. Each walk of dataValues moves the shared cursor from before its first row,
 * so it changes the cursor's position.
 */
package com.alvizo.support

import android.database.Cursor
import android.provider.BaseColumns
import kotlinx.coroutines.CoroutineScope

/**
 * PositionFlow based on Android Cursor <br/>
 * ID column is required
 */
class CursorFlow (
    scope: CoroutineScope,
    val cursor: Cursor,
    val initialValue: Long = -1L,
)
    : PositionFlow<Long>(scope) {
    /**
     * Resolved once; construction throws if the cursor has no _ID column.
     */
    private val idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID)

    private val iterable = object : Iterable<Long> {
        override fun iterator(): Iterator<Long> {
            return CursorIterator()
        }
    }

    init {
        // Must come after idColumn and iterable, which dataValues uses; the default -1 or an id
        // that is missing gives -1.
        value = dataValues.indexOf(initialValue)
    }

    override val dataValues: Iterable<Long> get() = iterable
    override val defaultValue: (Int) -> Long get() = {
        log.d("Invalid cursor position for index $it")
        -1L
    }

    companion object : SdkTagger("CursorFlow")

    private inner class CursorIterator : Iterator<Long> {
        init {
            // Rewinds so each new iterator starts at row 0.
            cursor.moveToPosition(-1)
        }

        override fun hasNext(): Boolean {
            // With count 3, positions -1, 0 and 1 allow another next(); at 2 iteration ends, and
            // an empty cursor yields nothing.
            return cursor.position < cursor.count - 1
        }

        override fun next(): Long {
            check(cursor.moveToNext()) {
                CursorFlow.log.e("Invalid cursor state to call next(): position ${cursor.position}, count ${cursor.count} ")
            }
            return cursor.getLong(idColumn)
        }
    }
}
