/*
 * Converts dp to pixels by screen density, rounding half up, and needs App to have been created
 * first.
 */
package com.jalnoren.utils

import com.jalnoren.app.App

object UIUtil {
    fun dip2Px(dp: Int): Int = (dp * App.get().resources.displayMetrics.density + 0.5f).toInt()
}
