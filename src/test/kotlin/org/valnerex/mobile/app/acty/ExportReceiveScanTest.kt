/*
 * Runs the export, receive and QR scan screens end to end under Robolectric. Each test builds the
 * real activity, clicks its views and idles the main looper so posted work and fragment
 * transactions finish. It then reads back views, the clipboard, toasts and the intents the
 * activity started. TestKit supplies the kept wallet, the password entry and the start of the next
 * activity, so the password must be entered before the export screen is taken from the started
 * intents.
 */
package org.valnerex.mobile.app.acty

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit
import org.valnerex.mobile.app.TestKit.app
import org.valnerex.mobile.app.TestKit.html
import org.valnerex.mobile.app.TestKit.toast
import org.valnerex.mobile.app.dialog.SeedDialog
import org.valnerex.mobile.app.qrcode.CameraPreviewView

@RunWith(RobolectricTestRunner::class)
class ExportReceiveScanTest {

    /**
     * Reads the first clipboard item as text; the non-null assertion fails the test at once if
     * nothing was ever copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun exportFromTheWalletsTabAfterThePasswordShowsCopiesRefusesTheSeedAndShowsTheSeedDialog() {
        val (info, wallet) = TestKit.keptWallet("Main", "pw")
        // Hex form of the seed, two lower-case digits per byte, so a byte of 10 becomes "0a"; both
        // the export screen and the seed dialog must show exactly this string.
        val seed = wallet.seed().joinToString("") { "%02x".format(it) }
        val home = Robolectric.buildActivity(HomeTabActy::class.java, Intent(app, HomeTabActy::class.java)).setup().get()
        home.findViewById<View>(R.id.tab_wallets).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // ViewPager2 tags each page fragment "f" plus its item id, so "f1" is the wallets page.
        val page = home.supportFragmentManager.findFragmentByTag("f1")!!.view as ViewGroup
        // associateBy keeps the buttons' order, so the next assertion checks both labels and
        // order: the three create and import entries first, then each wallet's send, receive and
        // export entries prefixed with its name.
        val entries = (page.getChildAt(0) as ViewGroup).children.map { it as Button }.associateBy { it.text.toString() }
        val actions = listOf(R.string.send_nkn, R.string.receive_nkn, R.string.export_wallet).map { "Main: " + app.getString(it) }
        assertEquals(listOf(R.string.create_mainnet_wallet, R.string.create_ethereum_wallet, R.string.import_mainnet_wallet)
            .map { app.getString(it) } + actions, entries.keys.toList())
        entries.getValue(actions[2]).performClick()
        TestKit.enterPassword("pw")
        val acty = TestKit.started(ExportWalletActy::class.java, shadowOf(home).nextStartedActivity)
        fun text(id: Int) = acty.findViewById<TextView>(id)
        assertEquals(listOf("Main", info.address, seed, wallet.toJSON()),
            listOf(R.id.text_wallet_name, R.id.text_addr, R.id.text_seed, R.id.text_keystore).map { text(it).text.toString() })
        assertEquals(View.GONE, acty.findViewById<View>(R.id.img_eth).visibility)

        // Address and keystore can be copied, each with a toast; the seed copy is refused with its
        // own toast and leaves the keystore JSON from the step before on the clipboard.
        text(R.id.text_copy).performClick()
        assertEquals(info.address, clip())
        assertEquals(app.getString(R.string.copied_to_clipboard), toast())
        text(R.id.text_copy_2).performClick()
        assertEquals(wallet.toJSON(), clip())
        text(R.id.text_copy_1).performClick()
        assertEquals(html(R.string.seed_copy_prohibited_html), toast())
        assertEquals(wallet.toJSON(), clip())

        // Done adds the seed dialog as a fragment, and idling runs that transaction so the single
        // SeedDialog and its AlertDialog exist.
        text(R.id.btn_done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = acty.supportFragmentManager.fragments.filterIsInstance<SeedDialog>().single().dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(seed, dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun receiveShowsTheAddressAndItsQrCodeAndCopyOpensTheShareChooser() {
        val (info, _) = TestKit.keptWallet("Main", "pw", "12.5")
        ReceiveAssetActy.startWithWallet(app, info)
        val acty = TestKit.started(ReceiveAssetActy::class.java, TestKit.nextStarted())
        assertEquals(app.getString(R.string.receive_nkn), acty.findViewById<TextView>(R.id.text_title).text)
        assertEquals(info.address, acty.findViewById<TextView>(R.id.text_addr).text.toString())
        assertEquals("Main", acty.findViewById<TextView>(R.id.text_wallet_name).text.toString())
        // The QR image is checked by decoding its pixels: the ARGB pixels become a luminance
        // source, the hybrid binarizer makes them black and white, and the reader must return the
        // wallet address.
        val bitmap = (acty.findViewById<ImageView>(R.id.img_qrcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(info.address, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // Copy also opens a share chooser whose wrapped intent carries the address as its text.
        acty.findViewById<TextView>(R.id.text_copy).performClick()
        assertEquals(info.address, clip())
        val chooser = shadowOf(acty).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(info.address, share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    @Test
    fun scanReturnsTheTextOfADecodedFrameAndCloses() {
        val acty = Robolectric.buildActivity(CameraScanningActy::class.java, Intent(app, CameraScanningActy::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val preview = acty.findViewById<CameraPreviewView>(R.id.camera_preview)
        assertEquals(1, preview.state)
        // The device creates the preview surface, then delivers a frame (NV21) with a QR code in the middle.
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        val camera = preview.camera!!.device!!
        val size = camera.parameters.previewSize
        // NV21 holds one luma byte per pixel followed by half as many chroma bytes, so a 640 by
        // 480 preview needs 460800 bytes; luma -1 is 255, white, and chroma -128 is 128, no
        // colour.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val code = QRCodeWriter().encode("NKNtestaddress", BarcodeFormat.QR_CODE, 150, 150)
        // Centres the code: with a 640 by 480 preview and a 150 by 150 matrix, left is 245 and top
        // is 165.
        val left = (size.width - code.width) / 2
        val top = (size.height - code.height) / 2
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // Only the luma plane is written, and each set module becomes a black pixel.
            if (code[x, y]) frame[(top + y) * size.width + left + x] = 0
        }
        shadowOf(camera).invokePreviewCallback(frame)
        // The decoded frame finishes the activity through work that is not run by a single idle,
        // so the test polls with waitFor.
        TestKit.waitFor { acty.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(acty).resultCode)
        assertEquals("NKNtestaddress", shadowOf(acty).resultIntent.getStringExtra(CameraScanningActy.RESULT_CONTENT_KEY))
    }
}
