/*
 * Holds a RecyclerView adapter's list and turns each new list into item notifications. It diffs
 * the old and new lists on the calling thread and sends the result to itself through
 * AdapterListUpdateCallback. A drag handled by MoveTouchCallback rearranges currentList in place
 * and sets isLocked, so any list submitted during the drag is dropped. When the drag ends,
 * performMove is called with the final order.
 */
package com.alvizo.widget

import android.annotation.SuppressLint
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

abstract class SyncListAdapter<T: Any, VH : RecyclerView.ViewHolder>(
    private val diffItemCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {

    /**
     * While true, submitList discards incoming lists and does not keep them for later.
     */
    var isLocked: Boolean = false

    private val updateCallback by lazy {
        AdapterListUpdateCallback(this)
    }

    var currentList: List<T> = emptyList()
        private set

    override fun getItemCount(): Int {
        return currentList.size
    }

    protected fun getItem(position: Int): T {
        return currentList[position]
    }

    open fun submitList(newList: List<T>) {
        // Only the same instance is skipped; an equal list in a new object is still diffed.
        if (isLocked || newList === currentList) {
            return
        }
        submitInternal(newList)
    }

    private fun submitInternal(newList: List<T>) {
        when {
            // The empty cases skip the diff: an empty new list removes every old row (5 rows give
            // onRemoved(0, 5)), and an empty old list inserts every new row.
            newList.isEmpty() -> {
                val count = currentList.size
                currentList = newList
                updateCallback.onRemoved(0, count)
            }
            currentList.isEmpty() -> {
                currentList = newList
                updateCallback.onInserted(0, newList.size)
            }
            else -> {
                val oldList: List<T> = currentList
                // The list is swapped before dispatch so getItemCount already reports the new size
                // when the notifications reach the RecyclerView.
                currentList = newList
                // Move detection is on, so reordered items are reported as moves rather than as
                // removals plus insertions.
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = oldList.size

                    override fun getNewListSize(): Int = newList.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val oldItem: T? = oldList[oldItemPosition]
                        val newItem: T? = newList[newItemPosition]
                        return if (oldItem != null && newItem != null) {
                            diffItemCallback.areItemsTheSame(oldItem, newItem)
                        } else oldItem == null && newItem == null
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val oldItem: T? = oldList[oldItemPosition]
                        val newItem: T? = newList[newItemPosition]
                        if (oldItem != null && newItem != null) {
                            return diffItemCallback.areContentsTheSame(oldItem, newItem)
                        }
                        if (oldItem != null || newItem != null) {
                            throw AssertionError()
                        }
                        return true
                    }

                    @SuppressLint("DiffUtilEquals")
                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                        val oldItem: T? = oldList[oldItemPosition]
                        val newItem: T? = newList[newItemPosition]

                        if (oldItem == null || newItem == null) {
                            throw AssertionError()
                        }

                        return diffItemCallback.getChangePayload(oldItem, newItem)
                    }
                }, true)
                diffResult.dispatchUpdatesTo(updateCallback)
            }
        }
    }

    open fun move(fromPos: Int, toPos: Int) {
        if (fromPos < toPos) {
            // Rotating the slice between the two positions shifts the items in between by one:
            // moving 1 to 3 in [A, B, C, D] rotates [B, C, D] to [C, D, B], which gives [A, C, D,
            // B]. This edits currentList in place, so the last submitted list must be mutable at
            // runtime.
            Collections.rotate(currentList.subList(fromPos, toPos + 1), -1)
        } else {
            Collections.rotate(currentList.subList(toPos, fromPos + 1), 1)
        }
        notifyItemMoved(fromPos, toPos)
    }


    abstract inner class MoveTouchCallback(swipeDirs: Int = 0) : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
        swipeDirs
    ) {
        var isMoving: Boolean = false
            private set

        override fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPos = viewHolder.bindingAdapterPosition
            val toPos = target.bindingAdapterPosition

            // The first onMove with both positions valid starts the drag and locks the adapter;
            // later calls keep moving while isMoving holds.
            if (!isMoving && fromPos != RecyclerView.NO_POSITION && toPos != RecyclerView.NO_POSITION) {
                this@SyncListAdapter.isLocked = true
                isMoving = true
            }

            if (isMoving) {
                this@SyncListAdapter.move(fromPos, toPos)
                return true
            }

            return false
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Only a drag that actually moved unlocks the adapter, so performMove runs once per
            // drag with the list already in its final order.
            if (isMoving) {
                isMoving = false
                this@SyncListAdapter.isLocked = false
                performMove()
            }
        }

        abstract fun performMove()
    }

}
