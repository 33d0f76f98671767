/*
 * Tests creating and importing wallets. Each screen is started as a home tab starts it: launched
 * for a result from a hosted fragment, then built from the recorded intent. submitRefused checks
 * validation on tap, where the first bad field, in field order, gets the invalid-input toast, the
 * focus and then the full-text selection. After a refusal Done stays enabled and keeps its label.
 * A successful run waits for the screen to finish and then reads back what ExportWalletArgs kept,
 * opening the stored keystore with the password typed to prove it matches the address.
 */
package org.valnerex.mobile.app.acty

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import nkn.Nkn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit
import org.valnerex.mobile.app.TestKit.app
import org.valnerex.mobile.app.TestKit.assertRefused
import org.valnerex.mobile.app.TestKit.html
import org.valnerex.mobile.app.TestKit.toast
import org.valnerex.mobile.app.TestKit.waitFor
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.util.ExecutorHolder

@RunWith(RobolectricTestRunner::class)
class CreateImportWalletTest {

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)
    private fun Activity.done() = findViewById<TextView>(R.id.btn_done)

    /** Fills the fields, taps Done; a refused field gets the toast, the focus and, after a moment, the highlight. */
    private fun Activity.submitRefused(fields: List<Pair<Int, String>>, refused: Int, doneText: Int) {
        fields.forEach { (id, text) -> edit(id).setText(text) }
        // Done must be enabled, so that the refusal comes from the check made on tap and not from
        // a disabled button.
        assertTrue(done().isEnabled)
        done().performClick()
        assertRefused(this, refused)
        // After a refusal, the label still reads the screen's action text.
        assertEquals(app.getString(doneText), done().text.toString())
    }

    @Test
    fun createRefusesBlankFieldsInOrderThenKeepsAndListsTheWallet() {
        val acty = TestKit.fragment().let { f ->
            CreateWalletActy.launch(f, true)
            TestKit.started(CreateWalletActy::class.java, TestKit.startedForResult(f))
        }
        assertEquals(app.getString(R.string.create_mainnet_wallet), acty.findViewById<TextView>(R.id.text_title).text)
        // Done starts disabled while every field is empty.
        assertFalse(acty.done().isEnabled)
        val name = R.id.edit_wallet_name
        val pwd = R.id.edit_wallet_pwd
        val pwd2 = R.id.edit_wallet_pwd_2
        // Each call keeps the fields set before it. The name is refused first even with good
        // passwords, then the password, then the confirmation, and whitespace counts as blank.
        acty.submitRefused(listOf(name to " ", pwd to "secret", pwd2 to "secret"), name, R.string.create_wallet)
        acty.submitRefused(listOf(name to "Savings", pwd to "  "), pwd, R.string.create_wallet)
        acty.submitRefused(listOf(pwd to "secret", pwd2 to "\t"), pwd2, R.string.create_wallet)
        // a confirmation that differs from the password is refused too
        acty.submitRefused(listOf(pwd2 to "secret2"), pwd2, R.string.create_wallet)
        // None of the refused attempts may have saved a wallet.
        assertTrue(ExportWalletArgs.all().isEmpty())

        acty.edit(pwd2).setText("secret")
        acty.done().performClick()
        // Saving does not finish within the tap, so waitFor drives both loopers until the screen
        // finishes.
        waitFor { acty.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(acty).resultCode)
        val kept = ExportWalletArgs.all().single()
        // A wallet created through launch(f, true) is kept with isEth false.
        assertEquals("Savings" to false, kept.name to kept.isEth)
        assertEquals(kept.address, Nkn.walletFromJSON(ExportWalletArgs.keystoreOf(kept.address)!!, "secret").address())
    }

    @Test
    fun createOtherKindShowsItsTitleIconAndLayout() {
        val f = TestKit.fragment()
        // false selects the other kind: the Ethereum title, a 32 dp top margin and the decorative
        // images hidden.
        CreateWalletActy.launch(f, false)
        val acty = TestKit.started(CreateWalletActy::class.java, TestKit.startedForResult(f))
        assertEquals(app.getString(R.string.create_ethereum_wallet), acty.findViewById<TextView>(R.id.text_title).text)
        assertEquals(DimensionUtils.dp2px(acty, 32f),
            (acty.findViewById<View>(R.id.l_create).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        for (id in intArrayOf(R.id.img_pig, R.id.icon_coin_1, R.id.icon_coin_2, R.id.icon_coin_3)) {
            assertEquals(View.GONE, acty.findViewById<View>(id).visibility)
        }
    }

    private fun importScreen(): ImportWalletActy {
        val f = TestKit.fragment()
        ImportWalletActy.start(f)
        return TestKit.started(ImportWalletActy::class.java, TestKit.startedForResult(f))
    }

    @Test
    fun importFromKeystoreRefusesBlanksAndAWrongPasswordThenOpensIt() {
        // Sealed with "right", so that "wrong" can be tried later.
        val wallet = Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), "right")
        val acty = importScreen()
        val seedField = R.id.edit_keystore_seed
        // On the keystore tab the order is the keystore field, then the name, then the password.
        acty.submitRefused(listOf(seedField to " ", R.id.edit_wallet_name to "Old", R.id.edit_wallet_pwd to "x"), seedField, R.string.import_wallet)
        acty.submitRefused(listOf(seedField to wallet.toJSON(), R.id.edit_wallet_name to " "), R.id.edit_wallet_name, R.string.import_wallet)
        acty.submitRefused(listOf(R.id.edit_wallet_name to "Old", R.id.edit_wallet_pwd to " "), R.id.edit_wallet_pwd, R.string.import_wallet)

        // A wrong password passes the input checks but fails when the keystore is opened. Done
        // comes back enabled, the same invalid-input toast shows and nothing is kept.
        acty.edit(R.id.edit_wallet_pwd).setText("wrong")
        acty.done().performClick()
        waitFor { acty.done().isEnabled }
        assertEquals(html(R.string.input_invalid_html), toast())
        assertTrue(ExportWalletArgs.all().isEmpty())

        acty.edit(R.id.edit_wallet_pwd).setText("right")
        acty.done().performClick()
        waitFor { acty.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(acty).resultCode)
        assertEquals("Old" to wallet.address(), ExportWalletArgs.all().single().let { it.name to it.address })
    }

    @Test
    fun importFromSeedRefusesABadSeedAndImportsA64HexOne() {
        val acty = importScreen()
        // Choosing the seed option switches the screen to seed import and changes its title.
        acty.findViewById<RadioGroup>(R.id.l_radio_group).check(R.id.btn_seed)
        assertEquals(app.getString(R.string.import_with_seed), acty.findViewById<TextView>(R.id.text_import_title).text)
        // "12ab" is refused at once: the toast is there without waiting on any worker.
        acty.edit(R.id.edit_keystore_seed).setText("12ab")
        acty.edit(R.id.edit_wallet_name).setText("Seeded")
        acty.edit(R.id.edit_wallet_pwd).setText("pw")
        acty.done().performClick()
        assertEquals(html(R.string.input_invalid_html), toast())
        assertTrue(acty.done().isEnabled)
        assertEquals(app.getString(R.string.import_wallet), acty.done().text.toString())

        val seed = Nkn.randomBytes(32)
        // Each byte becomes two uppercase hex digits. A negative byte is formatted as its unsigned
        // value, so -1 gives FF, and 32 bytes always make 64 characters.
        acty.edit(R.id.edit_keystore_seed).setText(seed.joinToString("") { "%02X".format(it) })
        acty.done().performClick()
        waitFor { acty.isFinishing }
        val kept = ExportWalletArgs.all().single()
        // The address comes from the seed bytes, which shows the hex was decoded and not used as
        // text.
        assertEquals(Nkn.newAccount(seed).walletAddress(), kept.address)
        assertEquals(kept.address, Nkn.walletFromJSON(ExportWalletArgs.keystoreOf(kept.address)!!, "pw").address())
    }

    @Test
    fun importScanFillsASeedOrReportsTheInvalidFormat() {
        val acty = importScreen()
        val qr = acty.findViewById<View>(R.id.icon_qr_code)
        assertEquals(View.VISIBLE, qr.visibility)
        qr.performClick()
        val asked = shadowOf(acty).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not answer permission requests, so the grant is given and the callback
        // is invoked by hand. The scanner is then started for a result.
        acty.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scan = shadowOf(acty).nextStartedActivityForResult.intent
        assertEquals(CameraScanningActy::class.java.name, scan.component?.className)

        // 64 hex characters form a valid seed, so the scan switches to seed mode and fills the
        // field.
        val seed = "ab".repeat(32)
        shadowOf(acty).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(CameraScanningActy.RESULT_CONTENT_KEY, seed))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.btn_seed, acty.findViewById<RadioGroup>(R.id.l_radio_group).checkedRadioButtonId)
        assertEquals(seed, acty.edit(R.id.edit_keystore_seed).text.toString())

        // Text that is not a seed is reported with the scanned text in the message and leaves the
        // field unchanged.
        shadowOf(acty).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(CameraScanningActy.RESULT_CONTENT_KEY, "hello"))
        assertEquals(html(R.string.qrcode_invalid_format_html, "hello"), toast())
        assertEquals(seed, acty.edit(R.id.edit_keystore_seed).text.toString())
        // Runs whatever the screen left queued on the worker before the test ends.
        shadowOf(ExecutorHolder.background.looper).idle()
    }
}
