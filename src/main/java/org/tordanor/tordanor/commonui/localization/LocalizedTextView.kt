/*
 * A text view that runs non-empty text through the shared Localization instance before display,
 * while null or empty text is passed to BaseTextView unchanged.
 */
package org.tordanor.tordanor.commonui.localization

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import views.BaseTextView

open class LocalizedTextView(context: Context, attributeSet: AttributeSet): BaseTextView(context, attributeSet) {

    override fun setText(pSource: CharSequence?, pType: TextView.BufferType?) {
        // Null and empty input skip localize, so clearing the text never goes through the
        // localizer.
        if (pSource.isNullOrEmpty()) {
            super.setText(pSource, pType)
        } else {
            val text: CharSequence = Localization.Companion.getInstance().localize(pSource)
            super.setText(text, pType)
        }
    }

}
