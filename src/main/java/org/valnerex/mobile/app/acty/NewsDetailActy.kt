/*
 * Opens a news item's web page inside BrowserActy. It rebuilds a NewsItem from the launching
 * intent's extras, and getTargetUrl forms the address from that item's slug.
 */
package org.valnerex.mobile.app.acty

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.valnerex.mobile.app.model.news.NewsExtras
import org.valnerex.mobile.app.model.news.NewsItem
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import java.util.Date

class NewsDetailActy : BrowserActy() {

    /**
     * Built on first use. A missing title, slug, summary or date extra throws NullPointerException
     * here, while a missing id or position falls back to -1 and the image may be null.
     */
    private val newsItem by lazy {
        NewsItem(
            intent.getLongExtra(NewsExtras.ID_KEY, -1),
            intent.getStringExtra(NewsExtras.TITLE_KEY)!!,
            intent.getStringExtra(NewsExtras.SLUG_KEY)!!,
            intent.getStringExtra(NewsExtras.SUMMARY_KEY)!!,
            intent.getSerializableExtra(NewsExtras.DATE_KEY)!! as Date,
            intent.getParcelableExtra<Uri>(NewsExtras.IMAGE_KEY),
            intent.getIntExtra(NewsExtras.POSITION_KEY, -1)
        )
    }

    override fun getTargetUrl(): String {
        // Appends the slug to a fixed forum path; for example, slug abc yields an address ending
        // in /t/news/abc.
        return "https://forum.example/t/news/" + newsItem.slug
    }

    companion object : ActivityLauncher2 {
        override fun openScreen(
            fromFragment: Fragment?,
            intent: Intent?,
            forResult: Boolean,
            requestCode: Int,
            options: Bundle?
        ) {
            // Forwards every argument to ActivityLauncher.launch unchanged.
            ActivityLauncher.launch(
                fromFragment,
                intent,
                forResult,
                requestCode,
                options
            )
        }
    }
}
