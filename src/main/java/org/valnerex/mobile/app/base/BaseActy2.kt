/*
 * Lets a screen pick an image and copies it into the app's own avatar folder before handing over a
 * path. The lazily made ImagePicker reports the chosen uri to onImageChosen. The copy runs on the
 * IO dispatcher inside scope(), and onAvatarPicked gets the outcome back in that scope's context.
 * onActivityResult must pass through this class for the picker to see its result.
 */
package org.valnerex.mobile.app.base

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** A screen that picks an avatar: the picked image is copied into the app's files first. */
open class BaseActy2 : BaseActy() {

    private val picker: ImagePicker by lazy { ImagePicker(this) { onImageChosen(it) } }

    fun imagePicker(): ImagePicker = picker

    /** The copied avatar's path, or false and null when nothing was picked or copying failed. */
    open fun onAvatarPicked(success: Boolean, path: String?) {
    }

    /** The scope the avatar is copied in. */
    open fun scope(): CoroutineScope = uiScope()

    /** Names the screen's avatar files. */
    open fun pageTag(): String = tag

    protected open fun onImageChosen(uri: Uri?) {
        if (uri == null) {
            onAvatarPicked(false, null)
            return
        }
        // Example: pageTag "ProfileActy" at 123 ms gives filesDir/avatar/ProfileActy_123.jpg; the
        // time part keeps successive picks from overwriting each other.
        val file = File(File(filesDir, "avatar"), "${pageTag()}_${System.currentTimeMillis()}.jpg")
        scope().launch {
            val copied = withContext(Dispatchers.IO) {
                // Any exception, a null stream from the resolver included, makes the copy count as
                // failed instead of escaping the coroutine.
                try {
                    file.parentFile!!.mkdirs()
                    contentResolver.openInputStream(uri)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // Runs back in scope()'s own context after the IO block; with the default
            // lifecycleScope that is the main thread.
            onAvatarPicked(copied, if (copied) file.path else null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Requests that are not the picker's go on to the superclass.
        if (!picker.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
