package unnamed

import android.database.Cursor

/**
 * Abstracts the [Cursor] interface behind a public [Iterator] interface.
 */
public class CursorRowIterator public constructor(public val cursor: Cursor) : Iterator<Array<Any?>> {
    override fun hasNext(): Boolean {
        // A fresh cursor sits before the first row, so an empty cursor (count 0) yields nothing.
        return cursor.position < cursor.count - 1
    }

    override fun next(): Array<Any?> {
        cursor.moveToNext()
        return CursorRows.readRow(cursor)
    }
}
