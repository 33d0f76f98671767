/*
 * Ties a list's adapter to its RecyclerView. The first read of adapter creates the adapter and
 * attaches it, so setupRecyclerView runs once, before any item is shown.
 */
package org.valnerex.mobile.app.base.list.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Makes a list's adapter and sets up its RecyclerView; the adapter is made and attached on first use.
 */
abstract class AdapterFactoryBase<T> {

    abstract fun createAdapter(): BaseAdapter<T>

    /** Returns the list's RecyclerView with its layout manager set. */
    abstract fun setupRecyclerView(): RecyclerView

    val adapter: BaseAdapter<T> by lazy {
        createAdapter().also { setupRecyclerView().adapter = it }
    }

    /**
     * This is the adapter's live list; changing it directly does not notify the view.
     */
    val items: MutableList<T>
        get() = adapter.mData

    /** Shows the given list in place of the current one. */
    fun setItems(list: List<T>) {
        adapter.setItems(list)
    }
}
