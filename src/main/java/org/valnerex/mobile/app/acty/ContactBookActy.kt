/*
 * Lists contacts, either as a plain screen or, when started through startForResult, as a picker
 * whose result goes back to the calling fragment. The title bar's add icon opens
 * AddNewContactActy. In picker mode it waits for that screen's answer under request code 1;
 * otherwise it hands over and closes. The contact list from the lazily obtained ContactViewModel
 * feeds a ContactObserver. When no chat account is unlocked, the wallet is opened first and the
 * list is reloaded once that finishes.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.model.ContactRefreshTask
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.ClickListener
import org.valnerex.mobile.app.ui.ContactObserver
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import kotlinx.android.synthetic.main.m_a_contact_book.*
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class ContactBookActy : BaseActy() {
    companion object : ActivityLauncher, ActivityLauncher2 {
        /**
         * Boolean extra. When it is absent the screen runs in plain mode.
         */
        val IS_FOR_RESULT_KEY = App.scopedName("key.is_for_result")

        fun startForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), ContactBookActy::class.java)
            intent.putExtra(IS_FOR_RESULT_KEY, true)
            // Passes forResult true and the caller's request code on to openScreen.
            openScreen(fragment, intent, true, requestCode)
        }
    }

    private val isForResult by lazy {
        intent.getBooleanExtra(IS_FOR_RESULT_KEY, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_a_contact_book)

        applyInsets(layout)

        val titleBar = TitleBar(l_title_bar, this)
        titleBar.setup()
        titleBar.setupBack()
        titleBar.setTitle(R.string.select_contact)
        titleBar.iconAddContact.visibility = View.VISIBLE
        titleBar.iconAddContact.setOnClickListener(ClickListener {
            // Request code 1 matches the branch in onActivityResult.
            if (isForResult) AddNewContactActy.launchForResult(this@ContactBookActy, 1)
            else {
                AddNewContactActy.launch(this@ContactBookActy)
                // In plain mode the book closes itself after starting the add screen, so no result
                // comes back here.
                finish()
            }
        })

        // The observer is bound to this activity's lifecycle.
        viewModel.contactList().observe(this, ContactObserver(this))
        // no chat account unlocked yet: its wallet is unlocked first, then the contacts are loaded
        if (WalletGate.account == null) App.openWallet(this) { viewModel.reload() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                // Runs ContactRefreshTask on the worker thread after the add screen returns
                // RESULT_OK.
                ExecutorHolder.background.post(ContactRefreshTask(viewModel))

                // In picker mode the add screen's data is passed straight back as this screen's
                // result. When that data is null, the book stays open.
                if (isForResult && data != null) {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Lazy, so it is first created at the observe call in onCreate and reused by the add flow's
     * refresh.
     */
    val viewModel by lazy {
        ServiceLocator.obtain(this, ContactViewModel::class.java, this, null, true)
    }
}
