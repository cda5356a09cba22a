/*
 * Hosts one web fragment in a view-bound layout and loads the URL from the intent's "extra_url"
 * extra, using an empty string when that extra is missing. Subclasses can change which fragment is
 * used by overriding createWebFragment.
 */
package org.tordanor.tordanor.commonui.webview

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import containers.ContainerIds
import bindings.WebViewBinding
import baseactivity.BaseActivity

open class WebViewActivity : BaseActivity<Unit>() {

    private lateinit var binding: WebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val url = intent.getStringExtra("extra_url").orEmpty()
            supportFragmentManager.beginTransaction().add(ContainerIds.fragmentContainer, createWebFragment(url)).commit()
        }
    }

    override fun createContentView(): View {
        binding = WebViewBinding.inflate(layoutInflater)
        return binding.root
    }

    open fun createWebFragment(url: String): Fragment {
        return PhotoView.newInstance(url)
    }

    companion object
}
