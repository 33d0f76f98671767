/*
 * Collects a wallet name, a password and either keystore text or a 64-character hex seed, then
 * hands the import to a background task whose callback is built from the same inputs. The radio
 * group sets isKeystoreMode and relabels the one shared input field, and the done button reads
 * that flag to choose between the keystore task and the seed task. The title-bar QR button starts
 * a scan through scanHelper once permission is granted. The scan result comes back through
 * onActivityResult, where a hex seed switches the form to seed mode and fills the field, and any
 * other text ends in an error toast.
 */
package org.valnerex.mobile.app.acty

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.m_a_import_wallet.*

import org.valnerex.mobile.app.R

import com.google.gson.JsonSyntaxException

import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.ui.InputTextWatcher
import org.valnerex.mobile.app.ui.KeystoreImportCallback
import org.valnerex.mobile.app.ui.ScanHelper
import org.valnerex.mobile.app.ui.SeedImportCallback
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.ImportKeystoreTask
import org.valnerex.mobile.app.model.ImportSeedTask

import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.ToastHelper
import org.valnerex.mobile.app.util.JsonModel
import androidx.annotation.Keep
import org.valnerex.mobile.app.util.RegexInputFilter

class ImportWalletActy : BaseActy() {

    /**
     * Starts true, so the done button treats the input as keystore text until the seed radio
     * button is checked. Only the radio listener changes it.
     */
    private var isKeystoreMode = true

    /**
     * Created lazily on first use, which can come from the scan button, a permission result or an
     * activity result. All three share this one instance, so permission state and scan handling
     * stay with the same helper.
     */
    val scanHelper: ScanHelper by lazy {
        ScanHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_import_wallet)

        applyInsets(layout)
        TitleBar(l_title_bar, this@ImportWalletActy).apply {
            setupBack()
            setup()
            hideMenuButton()
            setTitle(R.string.import_mainnet_wallet)
            qrCode.visibility = View.VISIBLE

            qrCode.setOnClickListener {
                if (scanHelper.permission.ensureGranted()) scanHelper.startScan()
            }
        }

        // Both branches relabel the same field, focus it and select its text, so switching mode
        // keeps what was typed but highlights it for replacement. Checking a radio button from
        // code, as onActivityResult does, runs this listener too.
        l_radio_group.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.btn_keystore -> {
                    isKeystoreMode = true
                    text_import_title.text = getString(R.string.import_with_keystore)
                    text_import_desc.text = getString(R.string.keystore_desc)
                    text_keystore_seed.text = getString(R.string.keystore)
                    edit_keystore_seed.hint = getString(R.string.input_keystore)
                    edit_keystore_seed.requestFocus()
                    // The selection is deferred through app().runDelayed so it runs after the
                    // focus request rather than in the same call.
                    app().runDelayed {
                        edit_keystore_seed.selectAll()
                    }
                }
                R.id.btn_seed -> {
                    isKeystoreMode = false
                    text_import_title.text = getString(R.string.import_with_seed)
                    text_import_desc.text = getString(R.string.seed_desc)
                    text_keystore_seed.text = getString(R.string.seed)
                    edit_keystore_seed.hint = getString(R.string.input_seed)
                    edit_keystore_seed.requestFocus()
                    app().runDelayed {
                        edit_keystore_seed.selectAll()
                    }
                }
            }
        }

        // One listener serves both views and branches on which one was clicked.
        listOf(icon_eye, btn_done).forEach {
            it.setOnClickListener { view ->
                when (view) {
                    icon_eye -> {
                        if (icon_eye.isChecked) {
                            edit_wallet_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        } else {
                            edit_wallet_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                        }
                        // Swapping the transformation method can move the caret, so it is put back
                        // at the end of the password text.
                        edit_wallet_pwd.setSelection(edit_wallet_pwd.text.length)
                    }

                    btn_done -> {
                        // The button is disabled and relabelled before validation, so a second tap
                        // cannot post another import while this one is checked or running. Each
                        // failing branch below restores the label.
                        btn_done.isEnabled = false
                        btn_done.text = getString(R.string.waiting_4_complete)
                        val keystoreOrSeed = edit_keystore_seed.text.toString()
                        val name = edit_wallet_name.text.toString()
                        val password = edit_wallet_pwd.text.toString()

                        // isNotBlank already rules out empty text, so a value of only spaces such
                        // as "   " fails here just as "" does. Fields are checked in the order key
                        // or seed, then name, then password, and the first failure focuses that
                        // field.
                        if (keystoreOrSeed.isNotEmpty() && keystoreOrSeed.isNotBlank()) {
                            if (name.isNotEmpty() && name.isNotBlank()) {
                                if (password.isEmpty() || password.isBlank()) {
                                    ToastHelper.show(this@ImportWalletActy,
                                            Html.fromHtml(getString(R.string.input_invalid_html)))
                                    focusEditText(edit_wallet_pwd)
                                    app().runDelayed {
                                        edit_wallet_pwd.selectAll()
                                    }
                                    btn_done.text = getString(R.string.import_wallet)
                                    return@setOnClickListener
                                }

                                // Keystore text gets no format check here. It is passed as is to
                                // ImportKeystoreTask, and the callback also receives the name,
                                // password and raw text.
                                if (isKeystoreMode) {
                                    val callback = KeystoreImportCallback(this@ImportWalletActy, name, password, keystoreOrSeed)
                                    ExecutorHolder.background.post(ImportKeystoreTask(keystoreOrSeed, callback))
                                } else {
                                    // A seed is exactly 64 hex characters
                                    if (keystoreOrSeed.matches("[0-9A-Fa-f]{64}".toRegex())) {
                                        val callback = SeedImportCallback(this@ImportWalletActy, name, password, keystoreOrSeed)
                                        // Unlike the keystore task, the seed task also receives
                                        // the password directly.
                                        ExecutorHolder.background.post(ImportSeedTask(keystoreOrSeed, password, callback))
                                    } else {
                                        ToastHelper.show(this@ImportWalletActy,
                                                Html.fromHtml(getString(R.string.input_invalid_html)))
                                        // This branch re-enables the button, since no task was
                                        // posted.
                                        btn_done.isEnabled = true
                                        btn_done.text = getString(R.string.import_wallet)
                                        focusEditText(edit_keystore_seed)
                                        app().runDelayed {
                                            edit_keystore_seed.selectAll()
                                        }
                                    }
                                }
                            } else {
                                ToastHelper.show(this@ImportWalletActy,
                                        Html.fromHtml(getString(R.string.input_invalid_html)))
                                focusEditText(edit_wallet_name)
                                app().runDelayed {
                                    edit_wallet_name.selectAll()
                                }
                                btn_done.text = getString(R.string.import_wallet)
                            }
                        } else {
                            ToastHelper.show(this@ImportWalletActy,
                                    Html.fromHtml(getString(R.string.input_invalid_html)))
                            focusEditText(edit_keystore_seed)
                            app().runDelayed {
                                edit_keystore_seed.selectAll()
                            }
                            btn_done.text = getString(R.string.import_wallet)
                        }
                    }
                }
            }
        }

        // The field's existing filters, such as any set in the layout, are copied first so the
        // regex filter is appended to them instead of replacing them.
        val inputFilters = mutableListOf<InputFilter>()
        edit_keystore_seed.filters.asList().asSequence().forEach {
            inputFilters.add(it)
        }
        inputFilters.add(RegexInputFilter(".*"))
        edit_keystore_seed.filters = inputFilters.toTypedArray()

        // One watcher instance, from the lazy textWatcher, is attached to all three fields.
        edit_keystore_seed.addTextChangedListener(textWatcher)
        edit_wallet_name.addTextChangedListener(textWatcher)
        edit_wallet_pwd.addTextChangedListener(textWatcher)

        // Focus starts on the key or seed field, matching the initial keystore mode.
        focusEditText(edit_keystore_seed)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the scanHelper's permission helper sees the grant, which the scan button
        // checks.
        scanHelper.permission.onResult(requestCode, permissions, grantResults)
    }

    /**
     * It is declared after onCreate but can be read there, because by lazy builds it on first
     * access.
     */
    val textWatcher: TextWatcher by lazy {
        InputTextWatcher(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // scanHelper calls this with the decoded text, which may be null.
        val onScanText: (String?) -> Unit = { result ->
            val pattern = "[0-9A-Fa-f]{64}"
            if (result != null && result.matches(pattern.toRegex())) {
                // Checking btn_seed fires the radio listener, which sets seed mode and schedules
                // its own select step. The text is then set in a later deferred step.
                l_radio_group.check(R.id.btn_seed)
                app().runDelayed {
                    edit_keystore_seed.setText(result)
                }
            } else {
                // Anything other than a hex seed, including null, ends in the invalid-format toast
                // below, which embeds the scanned text in its HTML.
                try {
                    JsonCodec.fromJson(result, TestIfIsKeystore::class.java)
                } catch (e: JsonSyntaxException) {
                    // not keystore JSON; the parse result is not used either way
                }
                ExportWalletArgs.from(null)
                ToastHelper.show(this, Html.fromHtml(getString(R.string.qrcode_invalid_format_html, result)), true)
            }
        }

        // Only results the scanHelper does not accept reach the base class.
        if (!scanHelper.handleActivityResult(requestCode, resultCode, data, onScanText)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    @Keep
    @JsonModel
    internal data class TestIfIsKeystore(val PasswordHash: String? = null, val Address: String? = null)

    /**
     * The companion implements ActivityLauncher2 by delegating to the ActivityLauncher object, so
     * callers launch this screen through ImportWalletActy.start.
     */
    companion object : ActivityLauncher2 by ActivityLauncher {
        fun start(fragment: Fragment) {
            // Passes the companion itself as the launcher, together with the fragment and an
            // explicit intent for this activity.
            ActivityLauncher.launchFrom(this, fragment, Intent(fragment.requireContext(), ImportWalletActy::class.java), true, 2)
        }
    }
}
