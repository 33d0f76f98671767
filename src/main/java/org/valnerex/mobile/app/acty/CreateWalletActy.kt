/*
 * This screen collects a wallet name and a password typed twice, lets the user show or hide each
 * password field, and starts wallet creation once the fields pass validation. The companion's
 * launch writes a boolean extra under mainNetKey, and isMainNet reads it back lazily. That flag
 * sets the title, the artwork and the flag passed to ExportWalletArgs.createWallet. In onCreate,
 * setContentView must run before any findViewById lookup. It then routes every click to the
 * companion's onViewClick, which finds the tapped view by comparing it with fresh findViewById
 * results.
 */
package org.valnerex.mobile.app.acty

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.ui.WalletCreateCallback
import org.valnerex.mobile.app.ui.InputTextWatcher
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

import org.valnerex.mobile.app.util.ToastHelper

import org.valnerex.mobile.app.ui.InputErrorCallback

class CreateWalletActy : BaseActy() {

    companion object Launcher : ActivityLauncher2, ActivityLauncher {

        /**
         * This extra key links launch, which writes it, and isMainNet, which reads it. Both must
         * use this same key for the flag to arrive.
         */
        @JvmField
        val mainNetKey = App.scopedName("key.is_main_net")

        /**
         * requireContext() throws IllegalStateException if the fragment is not attached, so call
         * this only from an attached fragment.
         */
        fun launch(fragment: Fragment, isMainNet: Boolean) {
            val intent = Intent(fragment.requireContext(), CreateWalletActy::class.java)
            intent.putExtra(mainNetKey, isMainNet)
            openScreen(fragment, intent, true, 1)
        }

        /**
         * A `when` over views compares the clicked view against each lookup in order. A view that
         * matches none of the three branches is ignored.
         */
        @JvmStatic
        fun onViewClick(acty: CreateWalletActy, view: View) {
            when (view) {
                // When checked, the field shows plain text; when unchecked, it masks the text
                // again. Afterwards the caret is moved to the end of the current text, because
                // swapping the transformation method can move it.
                acty.findViewById<ToggleButton>(R.id.icon_eye) -> {
                    acty.findViewById<EditText>(R.id.edit_wallet_pwd).transformationMethod =
                        if (acty.findViewById<ToggleButton>(R.id.icon_eye).isChecked) {
                            HideReturnsTransformationMethod.getInstance()
                        } else {
                            PasswordTransformationMethod.getInstance()
                        }
                    acty.findViewById<EditText>(R.id.edit_wallet_pwd).setSelection(acty.findViewById<EditText>(R.id.edit_wallet_pwd).text.length)
                }

                // This branch does the same for the confirmation field and its own toggle,
                // independently of the first pair.
                acty.findViewById<ToggleButton>(R.id.icon_eye_2) -> {
                    acty.findViewById<EditText>(R.id.edit_wallet_pwd_2).transformationMethod =
                        if (acty.findViewById<ToggleButton>(R.id.icon_eye_2).isChecked) {
                            HideReturnsTransformationMethod.getInstance()
                        } else {
                            PasswordTransformationMethod.getInstance()
                        }
                    acty.findViewById<EditText>(R.id.edit_wallet_pwd_2).setSelection(acty.findViewById<EditText>(R.id.edit_wallet_pwd_2).text.length)
                }

                acty.findViewById<TextView>(R.id.btn_done) -> {
                    // The button is disabled and shows the waiting text before validation runs, so
                    // repeated taps cannot start a second creation from this press.
                    acty.findViewById<TextView>(R.id.btn_done).isEnabled = false
                    acty.findViewById<TextView>(R.id.btn_done).setText(acty.getString(R.string.waiting_4_complete))

                    val walletName = acty.findViewById<EditText>(R.id.edit_wallet_name).text.toString()
                    val pwd = acty.findViewById<EditText>(R.id.edit_wallet_pwd).text.toString()
                    val pwdConfirm = acty.findViewById<EditText>(R.id.edit_wallet_pwd_2).text.toString()

                    // Checked in field order: name, password, confirmation (also refused when it
                    // differs from the password). Only the first refused field gets the toast,
                    // focus and highlight.
                    when {
                        // Whitespace-only input is refused here, for example a name of "   ". In
                        // every refusal branch the button label is set back to create_wallet. Each
                        // refusal also passes its field index (0, 1 or 2) to InputErrorCallback.
                        walletName.isEmpty() || walletName.isBlank() -> {
                            ToastHelper.show(acty, Html.fromHtml(acty.getString(R.string.input_invalid_html)))
                            acty.focusEditText(acty.findViewById<EditText>(R.id.edit_wallet_name))
                            App.onInputError(acty.errorHost(), callback = InputErrorCallback(0, acty))
                            acty.findViewById<TextView>(R.id.btn_done).setText(acty.getString(R.string.create_wallet))
                        }

                        pwd.isEmpty() || pwd.isBlank() -> {
                            ToastHelper.show(acty, Html.fromHtml(acty.getString(R.string.input_invalid_html)))
                            acty.focusEditText(acty.findViewById<EditText>(R.id.edit_wallet_pwd))
                            App.onInputError(acty.errorHost(), callback = InputErrorCallback(1, acty))
                            acty.findViewById<TextView>(R.id.btn_done).setText(acty.getString(R.string.create_wallet))
                        }

                        // The comparison is exact and case-sensitive. With pwd "abc1", a
                        // confirmation of "abc2" or "ABC1" is refused, and only "abc1" passes.
                        pwdConfirm.isEmpty() || pwdConfirm.isBlank() || pwdConfirm != pwd -> {
                            ToastHelper.show(acty, Html.fromHtml(acty.getString(R.string.input_invalid_html)))
                            acty.focusEditText(acty.findViewById<EditText>(R.id.edit_wallet_pwd_2))
                            App.onInputError(acty.errorHost(), callback = InputErrorCallback(2, acty))
                            acty.findViewById<TextView>(R.id.btn_done).setText(acty.getString(R.string.create_wallet))
                        }

                        else -> {
                            // The third argument is the negation of isMainNet. The activity and
                            // wallet name go into WalletCreateCallback, which handles what happens
                            // after this call.
                            ExportWalletArgs.createWallet(walletName, pwd, !acty.isMainNet, null, WalletCreateCallback(acty, walletName))
                        }
                    }
                }
            }
        }
    }

    /**
     * The intent is read once, on first access. If the extra is missing, for example when the
     * screen is opened without launch, the value defaults to true.
     */
    val isMainNet: Boolean by lazy {
        intent.getBooleanExtra(mainNetKey, true)
    }

    /**
     * One watcher instance is created lazily and attached to all three input fields in onCreate.
     */
    val textWatcher: TextWatcher by lazy { InputTextWatcher(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_create_wallet)

        // The insets listener is installed first, then requestApplyInsets asks for a fresh
        // dispatch so the root layout receives insets right away.
        applyInsets(findViewById<ConstraintLayout>(R.id.layout))
        findViewById<ConstraintLayout>(R.id.layout).requestApplyInsets()

        // Only built; nothing reads it.
        val message = "isMainNet: $isMainNet, intent.extras: ${intent.extras}."

        TitleBar(findViewById<ConstraintLayout>(R.id.l_title_bar), this).apply {
            setupBack()
            setup()
            hideMenuButton()
            setTitle(if (isMainNet) R.string.create_mainnet_wallet else R.string.create_ethereum_wallet)
        }

        // Outside main net, the create section's top margin becomes 32dp, converted to pixels. The
        // big image is swapped for the eth drawable, and four decorative images are hidden.
        if (!isMainNet) {
            (findViewById<ConstraintLayout>(R.id.l_create).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                DimensionUtils.dp2px(this, 32f)
            findViewById<ImageView>(R.id.img_safecase).setImageDrawable(getDrawable(R.drawable.icon_eth_big))
            (findViewById<ImageView>(R.id.img_pig)).visibility = View.GONE
            (findViewById<ImageView>(R.id.icon_coin_1)).visibility = View.GONE
            (findViewById<ImageView>(R.id.icon_coin_2)).visibility = View.GONE
            (findViewById<ImageView>(R.id.icon_coin_3)).visibility = View.GONE
        }

        // The list is typed as TextView because ToggleButton is a TextView subclass. Each listener
        // passes this activity and the clicked view to onViewClick.
        arrayOf<TextView>(
            findViewById(R.id.icon_eye),
            findViewById(R.id.icon_eye_2),
            findViewById(R.id.btn_done)
        ).forEach { it.setOnClickListener { onViewClick(this, it) } }

        findViewById<EditText>(R.id.edit_wallet_name).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edit_wallet_pwd).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edit_wallet_pwd_2).addTextChangedListener(textWatcher)

        // The name field gets initial focus, since it is the first field validated.
        focusEditText(findViewById<EditText>(R.id.edit_wallet_name))
    }
}
