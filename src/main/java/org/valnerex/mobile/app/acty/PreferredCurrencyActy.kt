/*
 * Runs the screen for picking a preferred currency: onCreate inflates the layout, sets up the
 * title bar, gives the view model this activity and observes its currency list with
 * CurrencySelectObserver, and feeds search text changes to SearchWatcher. The list rows are built
 * by CurrencyAdapterHost, which supplies a linear layout manager and a CurrencyAdapter. That
 * adapter binds each CurrencyItem to a CurrencyViewHolder showing its name and a check icon. A row
 * click passes the bound item to CurrencyItemClickListener. Views are looked up through
 * getViewById, which caches them per activity instance.
 */
package org.valnerex.mobile.app.acty

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.model.CurrencyPrefs
import org.valnerex.mobile.app.model.CurrencyViewModel
import org.valnerex.mobile.app.model.CurrencyViewModel.CurrencyItem
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.CurrencyItemClickListener
import org.valnerex.mobile.app.ui.CurrencySelectObserver
import org.valnerex.mobile.app.ui.SearchWatcher
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class PreferredCurrencyActy : BaseActy() {
    /**
     * Built on first access and reads the recycler view through getViewById, so it must not be
     * touched before setContentView in onCreate.
     */
    val adapterHolder: CurrencyAdapterHost by lazy {
        val recyclerView = getViewById(R.id.recycler_view) as RecyclerView
        val onItemClick: (item: CurrencyItem) -> Unit = CurrencyItemClickListener(this)
        CurrencyAdapterHost(context = this, recyclerView = recyclerView, onItemClick = onItemClick)
    }

    val viewModel: CurrencyViewModel by lazy {
        ServiceLocator.provider(this).get(CurrencyViewModel::class.java)
    }

    // Views already looked up, keyed by id
    var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_settings_preferred_currency_and_language)
        applyInsets(getViewById(R.id.layout) as ConstraintLayout)

        TitleBar(getViewById(R.id.l_title_bar) as ConstraintLayout, this).run {
            setupBack()
            hideMenuButton()
            setTitle(R.string.preferred_currency)
        }

        // The activity is handed to the view model before the list is observed, so the view model
        // already has it when the observer is registered.
        viewModel.run {
            this.activity = this@PreferredCurrencyActy
        }

        viewModel.currencyList().observe(this, CurrencySelectObserver(this@PreferredCurrencyActy))

        val editText: EditText = getViewById(R.id.edit_search) as EditText
        editText.addTextChangedListener(SearchWatcher(this@PreferredCurrencyActy))

        setupEditText(editText)
    }

    /**
     * Returns a cached view or looks it up once and caches it: the first call for an id runs
     * findViewById and stores the result, and later calls return the stored view. A null result is
     * stored too, but it reads back as a miss, so that id is searched again on every call.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    companion object : ActivityLauncher2 {
        /**
         * Read once from preferences when the companion object is first initialized, so later
         * changes to the stored value are not seen through this field.
         */
        val currencyName: String = App.pref(CurrencyPrefs.KEY)

        class CurrencyAdapterHost(val context: Context,
                                  val recyclerView: RecyclerView,
                                  val onItemClick: (item: CurrencyItem) -> Unit) : AdapterFactoryBase<Any>() {

            // Every row is laid out in a vertical linear list, using the same context as the
            // adapter.
            override fun setupRecyclerView(): RecyclerView {
                recyclerView.setLayoutManager(LinearLayoutManager(context))
                return recyclerView
            }

            override fun createAdapter(): BaseAdapter<Any> {
                return CurrencyAdapter(context = context, onItemClick = onItemClick)
            }

        }

        open class CurrencyViewHolder(itemView: View,
                                      onItemClick: (item: CurrencyItem) -> Unit): RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(R.id.text_name)

            /**
             * Holds an empty placeholder until onBindViewHolder assigns the real item.
             */
            var item: CurrencyItem = CurrencyItem("", "", false)

            val checkIcon: ImageView = itemView.findViewById(R.id.img_dui_gou)

            /**
             * The listener is attached once per holder and reads item when the row is clicked, so
             * after recycling it reports whichever item was bound last.
             */
            init {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        onItemClick(item)
                    }
                })
            }
        }

        class CurrencyAdapter(context: Context,
                              val onItemClick: (item: CurrencyItem) -> Unit) : BaseAdapter<Any>(context = context) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Only view type 0 is expected, so every row uses the same layout.
                assert(viewType == 0)
                val view: View = inflater.inflate(R.layout.i_m_a_preferred_currency, parent, false)
                return CurrencyViewHolder(itemView = view, onItemClick = onItemClick)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val currencyHolder: CurrencyViewHolder = holder as CurrencyViewHolder

                // Every entry in mData must be a CurrencyItem, or this cast throws.
                currencyHolder.item = mData[position] as CurrencyItem

                currencyHolder.nameText.text = currencyHolder.item.name
                // GONE rather than INVISIBLE, so an unchecked row also gives up the space of the
                // icon.
                currencyHolder.checkIcon.visibility = if (currencyHolder.item.checked) View.VISIBLE else View.GONE

            }
        }

    }

}
