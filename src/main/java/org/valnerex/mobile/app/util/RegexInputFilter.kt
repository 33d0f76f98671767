/*
 * Returns null to keep an edit and an empty string to drop it. With the regex \d{0,3} and the text
 * 12, typing 3 gives 123 and is kept, while typing 4 gives 1234 and is dropped.
 */
package org.valnerex.mobile.app.util

import android.text.InputFilter
import android.text.Spanned

/** Refuses an edit whose resulting text does not match [regex]. */
class RegexInputFilter(regex: String) : InputFilter {
    private val pattern = Regex(regex)

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
        return if (pattern.matches(result)) null else ""
    }
}
