/*
 * Drives the contact book list. At construction it gives a RecyclerView a linear layout and a
 * private adapter, and every list the observed data emits then replaces the adapter's items. Each
 * row shows an avatar image, or a themed letter when there is none, with the title and chat id. A
 * tap goes to onSelect, which returns the contact as the OK result when the screen was opened for
 * a result, or otherwise opens the detail screen.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactBookActy
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.MessageStatus
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo

/**
 * Lists the contacts in the contact book. A tap hands the contact back to the caller in result
 * mode; otherwise it opens the contact's detail.
 */
class ContactObserver(private val acty: ContactBookActy) : Observer<List<ContactInfo>> {
    private val adapter = ContactAdapter()

    /**
     * This runs during construction, so the observer must be created after the activity's content
     * containing recycler_view has been set.
     */
    init {
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(acty)
        list.adapter = adapter
    }

    override fun onChanged(value: List<ContactInfo>) {
        adapter.setItems(value)
    }

    private fun onSelect(item: ContactInfo) {
        // The flag defaults to false, so a launch without the extra always opens the detail
        // screen.
        if (acty.intent.getBooleanExtra(ContactBookActy.IS_FOR_RESULT_KEY, false)) {
            // The contact travels in the result intent through ContactDataHelper.setData, the same
            // helper the detail screen reads with fromIntent.
            acty.setResult(Activity.RESULT_OK, Intent().also { ContactDataHelper.setData(it, item) })
            acty.finish()
        } else {
            ContactDetailActy.launch(acty, item)
        }
    }

    private inner class ContactAdapter : BaseAdapter<ContactInfo>(acty) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.i_l_fa_contact_book_list, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            val view = holder.itemView
            val avatar = view.findViewById<SimpleDraweeView>(R.id.img_avatar)
            val avatarText = view.findViewById<TextView>(R.id.text_avatar)
            val uri = ChatUtils.avatarUri(item)
            avatar.setImageURI(uri, null)
            // Without an avatar uri the image becomes INVISIBLE and keeps its space while the
            // letter shows; with a uri the letter is GONE.
            avatar.visibility = if (uri != null) View.VISIBLE else View.INVISIBLE
            avatarText.visibility = if (uri != null) View.GONE else View.VISIBLE
            avatarText.text = item.avatarText
            MessageStatus.ContactTheme.applyTheme(acty, item.themeId, avatarText)
            view.findViewById<TextView>(R.id.text_title).text = item.title
            view.findViewById<TextView>(R.id.text_addr).text = item.chatId
            // The per-row chat button is never shown in this list.
            view.findViewById<View>(R.id.btn_chat).visibility = View.GONE
            // The listener is set on every bind, so a recycled row selects the item it shows now
            // and not the one it was first bound to.
            view.setOnClickListener { onSelect(item) }
        }
    }
}
