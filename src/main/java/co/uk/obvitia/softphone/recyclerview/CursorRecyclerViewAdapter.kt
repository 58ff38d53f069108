/*
 * Adapts a database Cursor to a RecyclerView. The row count comes from the cursor, and binding
 * moves the cursor to the requested position before handing it to the subclass's cursor-based
 * onBindViewHolder. An observer on the current cursor sets mDataValid when the data changes or
 * becomes invalid, then refreshes the list. changeCursor swaps in a new cursor: it moves the
 * observer across, re-reads the id column and closes the old cursor.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.database.Cursor
import android.database.DataSetObserver

import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerViewAdapter<VH : RecyclerView.ViewHolder>(
    private val mContext: Context?,
    var cursor: Cursor?
) : RecyclerView.Adapter<VH>() {
    /**
     * Becomes false after the cursor reports invalidation; while it is false the list reports no
     * items and binding throws.
     */
    private var mDataValid: Boolean = cursor != null
    /**
     * -1 means no id column: getColumnIndex returns -1 when "id" is missing.
     */
    private var mRowIdColumn: Int = if (mDataValid) cursor?.getColumnIndex("id")!! else -1
    private val mDataSetObserver: DataSetObserver
    override fun getItemCount(): Int {
        return if (mDataValid && cursor != null) {
            cursor?.getCount()!!
        } else {
            0
        }
    }

    override fun getItemId(position: Int): Long {
        // The row id comes from the id column of the row at this position; a position the cursor
        // can't reach, or an invalid cursor, gives 0.
        return if (mDataValid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor?.getLong(mRowIdColumn)!!
        } else {
            0
        }
    }

    /**
     * Stable ids are switched on whatever the caller passes, because ids come from the cursor's id
     * column.
     */
    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(true)
    }

    override fun onBindViewHolder(
        viewHolder: VH,
        position: Int
    ) {
        if (!mDataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        } else if (!cursor!!.moveToPosition(position)) {
            throw IllegalStateException("couldn't move cursor to position $position")
        } else {
            onBindViewHolder(
                viewHolder,
                cursor!!
            )
        }
    }

    fun changeCursor(cursor: Cursor) {
        // swapCursor returns null when the same cursor is passed again, so the cursor still in use
        // is not closed.
        val old = swapCursor(cursor)
        old?.close()
    }

    private fun swapCursor(newCursor: Cursor?): Cursor? {
        return if (newCursor === cursor) {
            null
        } else {
            val oldCursor = cursor
            if (cursor != null) {
                cursor!!.unregisterDataSetObserver(mDataSetObserver)
            }
            cursor = newCursor
            if (newCursor != null) {
                newCursor.registerDataSetObserver(mDataSetObserver)
                mRowIdColumn = newCursor.getColumnIndex("id")
                mDataValid = true
                notifyDataSetChanged()
            } else {
                mRowIdColumn = -1
                mDataValid = false
                notifyDataSetChanged()
            }
            oldCursor
        }
    }

    abstract fun onBindViewHolder(
        viewHolder: VH?,
        cursor: Cursor?
    )

    private inner class NotifyingDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            mDataValid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            super.onInvalidated()
            mDataValid = false
            notifyDataSetChanged()
        }
    }

    /**
     * Runs after the property initialisers above, so the observer is registered on the
     * constructor's cursor once mDataValid and mRowIdColumn are set.
     */
    init {
        mDataSetObserver = NotifyingDataSetObserver()
        if (cursor != null) {
            cursor!!.registerDataSetObserver(mDataSetObserver)
        }
    }
}
