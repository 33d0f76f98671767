/*
 * Controls the chat header. The avatar slot shows either an image or a letter view: setAvatar
 * switches to the image, setTitle fills the letter and setTheme colours it. setTitle also
 * remembers the title that setCount later appends a member count to, so setTitle must run first.
 * setup clips the avatar and wires the back button.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.facebook.drawee.view.SimpleDraweeView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.chat.MessageStatus

/**
 * The chat screens' header (l_title_bar_d_chat): back, avatar, title with status line, contact and
 * menu buttons. [showContact] is the contact button's first visibility.
 */
class TitleBarController(private val root: View, private val activity: Activity, showContact: Boolean = false) {
    private val avatar: SimpleDraweeView = root.findViewById(R.id.img_avatar)
    private val avatarText: TextView = root.findViewById(R.id.text_avatar)
    val titleView: TextView = root.findViewById(R.id.text_title)
    private val subtitleView: TextView = root.findViewById(R.id.text_subtitle)
    val btnContact: View = root.findViewById(R.id.btn_contact)
    val menu3Dot: View = root.findViewById(R.id.menu_3_dot)

    init {
        // This sets only the starting visibility; the public field lets a screen change it later.
        btnContact.visibility = if (showContact) View.VISIBLE else View.GONE
    }

    fun setup() {
        avatar.clipToOutline = true
        root.findViewById<View>(R.id.btn_back).setOnClickListener { activity.onBackPressed() }
    }

    fun setOnContactClick(block: () -> Unit) {
        btnContact.setOnClickListener { block() }
    }

    fun setOnTitleClick(block: () -> Unit) {
        titleView.setOnClickListener { block() }
        // One block serves the title, the avatar image and the letter, so a tap on any of them
        // acts the same.
        avatar.setOnClickListener { block() }
        avatarText.setOnClickListener { block() }
    }

    fun setAvatar(uri: Uri) {
        avatar.setImageURI(uri, null)
        avatar.visibility = View.VISIBLE
        // Nothing here switches back to the letter, so the image stays once it is set.
        avatarText.visibility = View.GONE
    }

    /** The title; without an avatar image its first letter stands in (a # for a channel). */
    fun setTitle(title: String, isPrivate: Boolean = false, showIcon: Boolean = false) {
        this.title = title
        titleView.text = title
        // "general" with showIcon true and isPrivate false shows #. "bob" shows B, and an empty
        // title leaves the letter empty.
        avatarText.text = if (showIcon && !isPrivate) "#" else title.take(1).uppercase()
    }

    /**
     * The title is initialised at construction, so a setCount before any setTitle shows " (3)" for
     * a count of 3.
     */
    private var title = ""

    /** The title with a member count after it (none when [count] is 0). */
    fun setCount(count: Int) {
        // "dev" with 3 gives "dev (3)"; a count of 0 or below gives just "dev".
        titleView.text = if (count > 0) "$title ($count)" else title
    }

    fun setSubtitle(text: String?) {
        subtitleView.text = text
        // Null and empty text both hide the line, so it takes no space.
        subtitleView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setStatus(@StringRes text: Int, @ColorInt color: Int) {
        subtitleView.setText(text)
        subtitleView.setTextColor(color)
        // Unlike setSubtitle, a status always shows.
        subtitleView.visibility = View.VISIBLE
    }

    fun setTheme(themeId: Int) {
        MessageStatus.ContactTheme.applyTheme(activity, themeId, avatarText)
    }
}
