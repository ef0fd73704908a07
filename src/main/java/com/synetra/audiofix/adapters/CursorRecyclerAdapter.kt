/*
 * Backs a RecyclerView with a database Cursor, binding each row by moving the cursor to the
 * adapter position and passing it to the subclass's bind method. Stable item ids come from the
 * "_id" column. Assigning the cursor property records that column and notifies the view, and
 * swapCursor and changeCursor replace the cursor, with changeCursor also closing the previous one.
 */
package com.synetra.audiofix.adapters

import android.database.Cursor

import androidx.recyclerview.widget.RecyclerView

abstract class CursorRecyclerAdapter<VH : RecyclerView.ViewHolder>  : RecyclerView.Adapter<VH>() {

    private var rowIDColumn: Int = 0

    init {
        setHasStableIds(true)
    }

    abstract fun onBindViewHolder(holder:  VH, cursor: Cursor)

    /**
     * Throws rather than binding when there is no cursor or the position cannot be reached.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val cursor = cursor;
        if (cursor == null) {
            throw IllegalStateException("This should only be called when the cursor is valid")
        } else if (!cursor.moveToPosition(position)) {
            throw IllegalStateException("Couldn't move cursor to position $position")
        } else {
            onBindViewHolder(holder, cursor)
        }
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    override fun getItemId(position: Int): Long {

        // Stays -1 when there is no cursor or the move fails.
        var result = -1L
        if (hasStableIds() && cursor != null) {
            if (cursor!!.moveToPosition(position)) {
                result  = cursor!!.getLong(rowIDColumn)
            }
        }

        return result
    }

    open var cursor: Cursor? = null
    set(value) {
        // Item count of the previous cursor, needed to notify removal
        val oldCount = itemCount
        field = value
        if (value != null) {
            rowIDColumn = value.getColumnIndexOrThrow("_id")
            notifyDataSetChanged()
        } else {
            rowIDColumn = -1
            // oldCount was read before the field changed, so a cursor of 5 rows removes positions
            // 0 to 4.
            notifyItemRangeRemoved(0, oldCount)
        }
    }

    fun changeCursor(cursor: Cursor) {
        val oldCursor = swapCursor(cursor);
        oldCursor?.close()
    }

    open fun swapCursor(newCursor: Cursor?) : Cursor? {
        // Returning null for the same cursor keeps changeCursor from closing the cursor still in
        // use.
        if (newCursor == cursor) {
            return  null
        }

        val oldCursor = cursor
        cursor = newCursor
        return oldCursor
    }

    fun convertToString(cursor: Cursor?):CharSequence {
        return cursor?.toString() ?: ""
    }


}
