/*
 * Shows a menu list with a title and a close button, filled by a presenter that calls back through
 * the MenuView methods. injectDependencies builds a Dagger component whose parent comes from the
 * hosting activity, which must be a BaseInjectActivity of MenuParentComponent, and injects the
 * presenter. The binding exists only between onCreateView and onDestroyView, and the adapter is
 * created in onViewCreated. So showItems and setTitle must only be called while the view exists.
 */
package org.tordanor.tordanor.commonui.ui.menu

import Ye.Injector.find
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import ef.MenuBinding
import el.TouchTargetExpander.expand
import ff.ContentComponentProvider
import jl.TouchTarget
import nf.BaseInjectActivity
import of.BaseFragment2
import org.tordanor.tordanor.commonui.views.FooterLinearLayoutManager
import tg.DataComponentProvider
import uf.MenuModule
import uf.MenuParentComponent
import uf.MenuPresenter
import uf.MenuView
import vf.MenuAdapter
import wf.FooterItem
import wf.MenuItem

class MenuFragment : BaseFragment2(), MenuView {

    lateinit var presenter: MenuPresenter

    private var _binding: MenuBinding? = null
    /**
     * Throws when accessed while _binding is null, that is, outside the view's lifetime.
     */
    private val binding get() = _binding!!

    private lateinit var menuAdapter: MenuAdapter

    override fun injectDependencies() {
        DaggerMenuComponent.builder()
                .dataComponent(find<DataComponentProvider>(this).component)
                .contentComponent(find<ContentComponentProvider>(this).component)
                .parent((activity as BaseInjectActivity<MenuParentComponent>).component()!!)
                .module(MenuModule(this))
                .build()
                .inject(this)
    }

    override fun showItems(items: List<MenuItem>) {
        // A new layout manager is set on every call. The footer variant is used only when the last
        // item is a FooterItem: [item, item, footer] gets FooterLinearLayoutManager, while an
        // empty list gets the plain one.
        binding.list.layoutManager = when {
            items.isNotEmpty() && items.last() is FooterItem -> FooterLinearLayoutManager(requireContext())
            else -> LinearLayoutManager(requireContext())
        }

        menuAdapter.submitList(items)
    }

    override fun setTitle(title: String) {
        binding.menuTitle.text = title
    }

    fun close() {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = MenuBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here keeps the fragment from holding on to the destroyed view
        // hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.root.expand(TouchTarget(binding.btnClose), TouchTarget(binding.menuTitle))
        binding.btnClose.setOnClickListener { close() }
        // Taps that reach the root view itself also close the menu, just like the close button.
        binding.root.setOnClickListener { close() }
        setupAdapter()
    }

    private fun setupAdapter() {
        // The adapter receives the presenter along with the context, so it is created only after
        // injection has run.
        menuAdapter = MenuAdapter(requireContext(), presenter)
        // Tells the RecyclerView that changes in adapter content do not change its own size, so it
        // need not re-measure itself on item updates.
        binding.list.setHasFixedSize(true)
        binding.list.adapter = menuAdapter
    }

}
