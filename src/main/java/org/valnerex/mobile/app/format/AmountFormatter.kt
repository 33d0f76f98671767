/*
 * Rounds down, so "1.234567891" gives "1.23456789" and "2.50" gives "2.5".
 */
package org.valnerex.mobile.app.format

import java.math.BigDecimal
import java.math.RoundingMode

/** Token amounts as shown: at most 8 decimals, no trailing zeros. */
object AmountFormatter {
    fun format(amount: String): String = format(BigDecimal(amount))

    /**
     * toPlainString keeps "100" from printing as "1E+2" after the zeros are stripped.
     */
    fun format(amount: BigDecimal): String = amount.setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
}
