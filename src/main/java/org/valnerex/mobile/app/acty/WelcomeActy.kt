package org.valnerex.mobile.app.acty

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.WelcomeViewModel

import java.util.Calendar

import androidx.lifecycle.Observer

import org.valnerex.mobile.app.R

import org.valnerex.mobile.app.util.ToastHelper

class WelcomeActy : BaseActy() {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme comes before setContentView so that the layout inflates with this theme; views
        // already inflated would not pick it up.
        setTheme(R.style.AppTheme_NoActionBar)
        setContentView(R.layout.m_a_welcome)
        with(findViewById<ConstraintLayout>(R.id.layout)) {
            applyInsets(this)
        }

        val textViewVersion = findViewById<TextView>(R.id.version).apply {
            text = getString(R.string.version, "1.0.0 build 1931")
        }
        val textViewCopyright = findViewById<TextView>(R.id.copyright).apply {
            // The year comes from the device clock when the screen is created.
            Calendar.getInstance().get(Calendar.YEAR).toString().also {
                text = getString(R.string.copyright, it)
            }
        }

        ServiceLocator.provider(this).run {
            get(WelcomeViewModel::class.java).run {
                // The observer is bound to this activity's lifecycle, so states are delivered only
                // while it is started.
                result.observe(this@WelcomeActy, object : Observer<WelcomeViewModel.State> {
                    override fun onChanged(value: WelcomeViewModel.State) {
                        if (value.errorMsg.isNotBlank()) {
                            ToastHelper.show(
                                this@WelcomeActy,
                                Html.fromHtml(
                                    getString(R.string.something_went_wrong_format_html, TextUtils.htmlEncode(value.errorMsg))
                                )
                            )
                        }
                        // This runs for every emitted state, so an error still leads to the home
                        // screen.
                        HomeTabActy.launch(this@WelcomeActy, Intent(this@WelcomeActy, HomeTabActy::class.java))
                        this@WelcomeActy.finish()
                    }
                })
            }
        }
    }
}
