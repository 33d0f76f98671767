package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import common.base.app.core.data.ContactBookTask
import common.base.app.core.data.ContactViewModel
import common.base.app.core.data.ServiceLocator
import common.base.app.core.widget.ClickListener
import common.base.app.core.widget.ContactObserver
import common.base.app.core.widget.TitleBar
import common.base.app.core.acty.ActivityLauncher
import common.base.app.core.acty.ActivityLauncher2
import common.base.app.core.acty.BaseActy
import kotlinx.android.synthetic.main.m_a_contact_book.*
import lib.util.common.concurrent.ExecutorHolder
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class ContactBookActy : BaseActy() {
    companion object : ActivityLauncher, ActivityLauncher2 {
        val IS_FOR_RESULT_KEY = App.keyOf("key.is_for_result")

        /**
         * The flag makes this screen hand back a contact instead of just listing them.
         */
        fun startForResult(fragment: Fragment, requestCode: Int) {
            val targetActy = Intent(fragment.O(), ContactBookActy::class.java)
            targetActy.putExtra(IS_FOR_RESULT_KEY, true)
            launchFromFragment(fragment, targetActy, true, requestCode)
        }
    }

    private val isForResult by lazy {
        // Defaults to false when launched without the extra.
        intent.getBooleanExtra(IS_FOR_RESULT_KEY, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_a_contact_book)

        initRootLayout(layout)

        val titleBar = TitleBar(l_title_bar, this)
        titleBar.applyStyle()
        titleBar.enableBack()
        titleBar.setTitle(R.string.select_contact)
        titleBar.iconAddContact.visibility = View.VISIBLE
        titleBar.iconAddContact.setOnClickListener(ClickListener {
            // Request code 1 must match the branch in onActivityResult.
            if (isForResult) AddNewContactActy.startForResult(this@ContactBookActy, 1)
            else {
                AddNewContactActy.startWithoutExpectingResult(this@ContactBookActy)
                // Outside result mode, this screen closes once the add screen is opened.
                finish()
            }
        })

        viewModel.contactList().observe(this, ContactObserver(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                // Runs ContactBookTask on the worker thread after the add screen returns
                // RESULT_OK.
                ExecutorHolder.worker.execute(ContactBookTask(viewModel))

                // Forwards the add screen's data to this screen's caller only in result mode and
                // only when data is present; otherwise this screen stays open.
                if (isForResult && data != null) {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Lazy, so it is created on first use in onCreate, after super.onCreate.
     */
    val viewModel by lazy {
        ServiceLocator.provide(this, ContactViewModel::class.java, this, null, true) as ContactViewModel
    }
}
