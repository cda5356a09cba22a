/*
 * A Material button that runs non-empty text through the shared Localization instance before
 * display, while null or empty text is passed to the base class unchanged.
 */
package org.tordanor.tordanor.commonui.localization

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.google.android.material.button.MaterialButton

open class LocalizedButton(context: Context, attributeSet: AttributeSet): MaterialButton(context, attributeSet) {

    override fun setText(pSource: CharSequence?, pType: TextView.BufferType?) {
        // Skipping localize for null or empty input means localize only ever receives non-empty
        // text.
        if (pSource.isNullOrEmpty()) {
            super.setText(pSource, pType)
        } else {
            val text: CharSequence = Localization.Companion.getInstance().localize(pSource)
            super.setText(text, pType)
        }
    }

}
