package com.alletia.meemo.utils

import java.util.Locale

object SizeFormatUtil {
    /** Two decimals with a dot, whatever the locale: 5.0 gives "5.00". */
    fun format(value: Double): String = String.format(Locale.US, "%.2f", value)
}
