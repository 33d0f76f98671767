// Stands in for the kotlin-android-extensions synthetic views of layout m_a_news_detail.
// Like the plugin's views, each is looked up once per activity and kept, so a view taken out of
// its parent is still reached.
package kotlinx.android.synthetic.main.m_a_news_detail

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.valnerex.mobile.app.R
import java.util.WeakHashMap

private val views = WeakHashMap<Activity, HashMap<Int, View>>()

@Suppress("UNCHECKED_CAST")
private fun <T : View> Activity.cached(id: Int): T {
    val map = views.getOrPut(this) { HashMap() }
    return (map[id] ?: findViewById<View>(id).also { if (it != null) map[id] = it }) as T
}

val Activity.layout: View get() = cached(R.id.layout)
val Activity.l_title_bar: View get() = cached(R.id.l_title_bar)
val Activity.web_view: WebView get() = cached(R.id.web_view)
val Activity.text_title: TextView get() = cached(R.id.text_title)
val Activity.swipe_refresh: SwipeRefreshLayout get() = cached(R.id.swipe_refresh)
