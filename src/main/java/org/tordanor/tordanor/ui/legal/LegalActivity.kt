/*
 * Opens a legal page in the shared web view screen and supplies its fragment through
 * LegalWebFragmentFactory.
 */
package org.tordanor.tordanor.ui.legal

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import org.tordanor.tordanor.commonui.webview.WebViewActivity

class LegalActivity : WebViewActivity() {
    companion object {
        /**
         * The url and the flag travel as intent extras, and toMainActivity is false unless the
         * caller sets it.
         */
        fun createIntent(context: Context, url: String, toMainActivity: Boolean = false): Intent {
            val intent = Intent(context, LegalActivity::class.java)
            intent.putExtra("extra_url", url)
            intent.putExtra("extra_to_main", toMainActivity)
            return intent
        }
    }

    override fun createWebFragment(url: String): Fragment {
        return LegalWebFragmentFactory.create(url)
    }
}
