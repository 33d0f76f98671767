/*
 * Small function and listener objects for the channel screen. Most take a variant number and
 * choose their behaviour from it, so one class serves several call sites. They cover pixel sizes,
 * avatar URIs, retry or error handling, a rounded outline and click handlers that forward a row's
 * message to a listener with a boolean flag.
 */
package org.valnerex.mobile.app.dchat

import android.app.Activity
import android.graphics.Outline
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import dchat.client.android.core.chat.ChatUtils
import dchat.client.android.core.util.DimensionUtils
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.dchat.DChatChannelMessagingActy.MessageViews.MessageViewHolder
import ui.kit.common.toast.ToastHelper

/**
 * Variant 0 gives 16 dp in pixels; any other variant gives 100 dp.
 */
class DimensionLambda(private val variant: Int, val activity: Activity) : () -> Int {
    override fun invoke(): Int = when (variant) {
        0 -> DimensionUtils.toPx(activity, 16f)
        else -> DimensionUtils.toPx(activity, 100f)
    }
}

/**
 * Variant 0 builds the avatar URI from the topic address and the wallet public key, and walletInfo
 * must not be null there. Any other variant gives the topic's default avatar URI.
 */
class PublicKeyLambda(private val variant: Int, val activity: DChatChannelMessagingActy) : () -> String {
    override fun invoke(): String = when (variant) {
        0 -> ChatUtils.AvatarUriMapper.avatarUri(activity.getTopicSendTo().address, activity.walletInfo!!.pubkey)
        else -> ChatUtils.AvatarUriMapper.defaultAvatarUri(activity.getTopicSendTo().address)
    }
}

/**
 * Variant 0 retries account setup with the current account. Any other variant shows a toast with
 * the error format filled with the "unknown" string.
 */
class ErrorOrRetryLambda(private val variant: Int, val activity: DChatChannelMessagingActy) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> activity.onAccountReady(activity.account)
            else -> ToastHelper.show(activity, Html.fromHtml(activity.getString(R.string.something_went_wrong_format_html, activity.getString(R.string.unknown))))
        }
    }
}

/**
 * Rounds all four corners of the whole view by 12 dp.
 */
class RoundOutlineProvider(val activity: Activity) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, activity.resources.displayMetrics))
    }
}

/**
 * Variant 2 passes true to the listener and every other variant passes false. Nothing happens
 * while the holder has no item pair.
 */
class MessageClickListener(private val variant: Int, val holder: MessageViewHolder,
                           val listener: (ContactMessage.MessageView<out ParcelableWrapper>, Boolean) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        when (variant) {
            0 -> holder.getItemPair()?.let { listener.invoke(it.first, false) }
            2 -> holder.getItemPair()?.let { listener.invoke(it.first, true) }
            else -> holder.getItemPair()?.let { listener.invoke(it.first, false) }
        }
    }
}

/**
 * Every variant passes true. Returning true consumes the long press, so no click follows it.
 */
class MessageLongClickListener(private val variant: Int, val holder: MessageViewHolder,
                               val listener: (ContactMessage.MessageView<out ParcelableWrapper>, Boolean) -> Unit) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (variant) {
            0 -> holder.getItemPair()?.let { listener.invoke(it.first, true) }
            else -> holder.getItemPair()?.let { listener.invoke(it.first, true) }
        }
        return true
    }
}

/**
 * A view callback that ignores its argument and does nothing.
 */
object NoOpViewLambda : (View) -> Unit {
    override fun invoke(view: View) {}
}

/**
 * Wraps a no-argument action as a click listener; the clicked view is not used.
 */
class ActionClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        action()
    }
}
