/*
 * A news entry as a plain data class, plus the intent extra keys under which its fields travel to
 * the article screen, one key per field.
 */
package org.valnerex.mobile.app.model.news

import android.net.Uri
import org.valnerex.mobile.app.App
import java.util.Date

data class NewsItem(
    val id: Long,
    val title: String,
    val slug: String,
    val summary: String,
    val date: Date,
    val image: Uri?,
    val position: Int
)

/** Intent extras that carry a news item to its article screen. */
object NewsExtras {
    /**
     * Built with App.scopedName, so readers must use these same fields.
     */
    val ID_KEY = App.scopedName("key.news_id")
    val TITLE_KEY = App.scopedName("key.news_title")
    val SLUG_KEY = App.scopedName("key.news_slug")
    val SUMMARY_KEY = App.scopedName("key.news_summary")
    val DATE_KEY = App.scopedName("key.news_date")
    val IMAGE_KEY = App.scopedName("key.news_image")
    val POSITION_KEY = App.scopedName("key.news_position")
}
