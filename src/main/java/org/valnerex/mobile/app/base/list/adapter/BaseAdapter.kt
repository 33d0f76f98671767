/*
 * Keeps a list's rows in mData and leaves building and binding the row views to subclasses, which
 * share one inflater.
 */
package org.valnerex.mobile.app.base.list.adapter

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/** A list adapter over mData; subclasses make and bind the rows. */
abstract class BaseAdapter<T>(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    val mData: MutableList<T> = ArrayList()

    fun getItem(position: Int): T = mData[position]

    /** Shows the given list in place of the current one. */
    fun setItems(list: List<T>) {
        mData.clear()
        // The items are copied in, so later changes to the passed list do not show up.
        mData.addAll(list)
        // Redraws every row, since no change to a single item is tracked.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mData.size
}
