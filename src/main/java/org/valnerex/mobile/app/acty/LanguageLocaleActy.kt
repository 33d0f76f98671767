/*
 * Shows a searchable list of locales and lets the user pick one. onCreate sets the layout and
 * insets and configures the title bar. It then subscribes LanguageListObserver to the view model's
 * items and attaches SearchWatcher to the search field; both are handed the activity itself.
 * ListSection pairs a vertical LinearLayoutManager with a LocaleAdapter, whose ItemHolder rows
 * pass their bound LocaleItem to LanguageSelectHandler when clicked. Each row names its locale in
 * that locale's own language and shows a check mark only for items marked selected.
 */
package org.valnerex.mobile.app.acty

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.model.LanguageViewModel
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.LanguageListObserver
import org.valnerex.mobile.app.ui.LanguageSelectHandler
import org.valnerex.mobile.app.ui.SearchWatcher
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class LanguageLocaleActy : BaseActy() {
    /**
     * Fetched from ServiceLocator.provider(this) on first access and then reused for the
     * activity's lifetime.
     */
    val viewModel by lazy { ServiceLocator.provider(this).get(LanguageViewModel::class.java) }
    /**
     * Lazy so that findViewById runs only after setContentView in onCreate; built any earlier, it
     * would find no recycler view.
     */
    val listSection by lazy {
        ListSection(this, findViewById(R.id.recycler_view), LanguageSelectHandler(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_settings_preferred_currency_and_language)
        applyInsets(findViewById<ConstraintLayout>(R.id.layout))

        TitleBar(findViewById<ConstraintLayout>(R.id.l_title_bar), this).let {
            it.setup()
            it.setupBack()
            it.setTitle(R.string.change_language)
        }

        // The activity is both the lifecycle owner and the argument to the observer, so list
        // updates reach this screen through LanguageListObserver.
        viewModel.items().observe(this, LanguageListObserver(this))

        findViewById<EditText>(R.id.edit_search).addTextChangedListener(SearchWatcher(this))
        // Called after the watcher is attached, so both act on the same search field.
        setupEditText(findViewById<EditText>(R.id.edit_search))
    }

    companion object : ActivityLauncher2 {
        @JvmField
        val displayName: String = App.scopedName("key.language_locale_display_name")

        override fun openScreen(
            fromFragment: Fragment?,
            intent: Intent?,
            forResult: Boolean,
            requestCode: Int,
            options: Bundle?
        ) {
            // Forwards every argument to ActivityLauncher.launch unchanged.
            ActivityLauncher.launch(
                fromFragment,
                intent,
                forResult,
                requestCode,
                options
            )
        }

        // local adapter

        class ListSection(
            private val context: Context,
            private val recyclerView: RecyclerView,
            private val onSelect: (LanguageViewModel.LocaleItem) -> Unit
        ) : AdapterFactoryBase<Any>() {
            override fun createAdapter(): BaseAdapter<Any> {
                return LocaleAdapter(context, onSelect)
            }

            override fun setupRecyclerView(): RecyclerView {
                recyclerView.layoutManager = LinearLayoutManager(context)
                return recyclerView
            }
        }

        class LocaleAdapter(
            context: Context,
            private val onSelect: (LanguageViewModel.LocaleItem) -> Unit
        ) : BaseAdapter<Any>(context) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // The adapter expects only view type 0, since every row uses the same layout.
                assert(viewType == 0)
                val view = inflater.inflate(R.layout.i_m_a_preferred_currency, parent, false)
                return ItemHolder(view, onSelect)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder as ItemHolder
                // mData is typed Any, so any element that is not a LocaleItem fails this cast with
                // ClassCastException.
                val item = mData[position] as LanguageViewModel.LocaleItem
                // Stored on the holder so a click reports the item currently bound to this
                // recycled row, not the one it was created for.
                holder.item = item
                // Passing the locale to itself gives its native name; for example, a German locale
                // shows Deutsch, not German.
                holder.nameText.text = item.locale.getDisplayName(item.locale)
                // GONE rather than INVISIBLE also drops the icon's space from unselected rows.
                holder.checkIcon.visibility =
                    if (item.selected) View.VISIBLE else View.GONE
            }
        }

        open class ItemHolder(
            itemView: View,
            onSelect: (LanguageViewModel.LocaleItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(R.id.text_name)
            val checkIcon: ImageView = itemView.findViewById(R.id.img_dui_gou)
            var item: LanguageViewModel.LocaleItem? = null

            /**
             * item is null until the first bind, and a click before then is ignored.
             */
            init {
                itemView.setOnClickListener {
                    item?.let(onSelect)
                }
            }
        }
    }
}
