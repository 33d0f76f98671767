// Stands in for the kotlin-android-extensions synthetic views of layout m_a_d_chat_channel_members.
package kotlinx.android.synthetic.main.m_a_d_chat_channel_members

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import org.valnerex.mobile.app.R

/**
 * Every read calls findViewById; the plugin's synthetic views are cached per activity after the
 * first lookup.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
val Activity.img_avatar: SimpleDraweeView get() = findViewById(R.id.img_avatar)
val Activity.text_topic: TextView get() = findViewById(R.id.text_topic)
val Activity.text_num: TextView get() = findViewById(R.id.text_num)
val Activity.text_avatar: TextView get() = findViewById(R.id.text_avatar)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.loading: ContentLoadingProgressBar get() = findViewById(R.id.loading)
