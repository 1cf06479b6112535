/*
 * Places a drawable resource above a TextView's text.
 */
package com.vellenex.visonicalerts.utils

import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.widget.TextViewCompat

internal class TextViewUtils {
    companion object {
        fun setDrawableTop(textView: TextView, @DrawableRes drawableResource: Int) {
            // Uses the relative start, top, end and bottom slots with the drawable's own intrinsic
            // size, and the zeros leave the other three slots empty.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                textView,
                0,
                drawableResource,
                0,
                0
            )
        }
    }
}
