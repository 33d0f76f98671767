// Stands in for the kotlin-android-extensions synthetic views of layout m_a_contact_book.
package kotlinx.android.synthetic.main.m_a_contact_book

import android.app.Activity
import android.view.View
import org.valnerex.mobile.app.R

/**
 * Looked up on every read; the plugin caches per activity.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
