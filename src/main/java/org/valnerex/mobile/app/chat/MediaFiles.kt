package org.valnerex.mobile.app.chat

import org.valnerex.mobile.app.App
import java.io.File

object MediaFiles {
    /** Where an account's received images are kept. */
    fun imageDir(accountHash: String): File = File(App.Paths.accountDir(accountHash), "image")
}
