/*
 * Shows a list of users with an edit mode and routes user actions to a presenter. The Dagger
 * component is built from shared component providers looked up through Injector, and building it
 * injects the presenter and resourcesProvider. onCreate wires the toolbar, back handling, the add
 * button and a RecyclerView adapter. Add and edit actions open UserNameActivity, while select,
 * delete, back and menu clicks go to the presenter. The presenter drives the screen back through
 * showUsers, which switches the title, the add-button state and a single menu item between editing
 * and default modes, and through onClose. onCreate's body reads binding and the injected fields,
 * so createContentView and createComponent must have run by the end of super.onCreate.
 */
package org.tordanor.tordanor.commonuidata.ui.userList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.addCallback
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import resources.R
import extensions.TouchTargetExpander
import users.ResourcesProvider
import users.UserListComponent
import users.UserListModule
import users.UserListPresenter
import users.UserListView
import databinding.UserListBinding
import content.ContentComponentProvider
import adapter.UserAdapter
import model.UserItem
import touch.TouchTarget
import base.BaseActivity
import injection.Injector
import config.StringsProvider
import components.DataComponentProvider
import components.ResourcesComponentProvider
import network.NetworkComponentProvider
import javax.inject.Inject

class UserListActivity : BaseActivity<UserListComponent>(), UserListView {

    companion object Launcher {
        fun createIntent(context: Context): Intent = Intent(context, UserListActivity::class.java)
    }

    private lateinit var binding: UserListBinding

    @Inject
    lateinit var presenter: UserListPresenter

    @Inject
    lateinit var resourcesProvider: ResourcesProvider

    private lateinit var userAdapter: UserAdapter
    /**
     * Created when the activity is constructed; its default vertical orientation also sets the
     * direction of the divider in setUpRecyclerView.
     */
    private val layoutManager = LinearLayoutManager(this)

    /**
     * Must run after userAdapter is assigned, because the last line reads that lateinit field;
     * onCreate calls it last for that reason.
     */
    private fun setUpRecyclerView() {
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.setHasFixedSize(true)
        val divider = DividerItemDecoration(this, layoutManager.orientation)
        // If the divider drawable cannot be resolved, the decoration keeps its default drawable.
        ContextCompat.getDrawable(this, R.drawable.divider)?.let { divider.setDrawable(it) }
        binding.recyclerView.addItemDecoration(divider)
        binding.recyclerView.adapter = userAdapter
    }

    /**
     * Each shared component comes from the provider found through Injector, and the module is
     * bound to this activity as the view. Injection happens as the component is built, so
     * presenter and resourcesProvider are set once this returns.
     */
    override fun createComponent(): UserListComponent = DaggerUserListComponent.builder()
        .dataComponent(Injector.get<DataComponentProvider>(this).provide())
        .contentComponent(Injector.get<ContentComponentProvider>(this).provide())
        .networkComponent(Injector.get<NetworkComponentProvider>(this).provide())
        .stringsModule(Injector.get<StringsProvider>(this).provide())
        .resourcesComponent(Injector.get<ResourcesComponentProvider>(this).provide())
        .module(UserListModule(this))
        .build()
        .also { it.inject(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TouchTargetExpander.expand(binding.root, TouchTarget(binding.toolbar))

        // The callback intercepts system back, so the activity does not finish by itself; the
        // presenter decides what happens, for example by calling onClose.
        onBackPressedDispatcher.addCallback(this) {
            presenter.onBack()
        }

        // The toolbar navigation icon goes through the same dispatcher, so it reaches
        // presenter.onBack exactly like a system back press.
        binding.toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Clicks go to onMenuClicked without checking which item was clicked; showUsers keeps
        // exactly one item in the menu. Returning true marks the click as handled.
        binding.toolbar.setOnMenuItemClickListener {
            presenter.onMenuClicked()
            true
        }

        binding.addButton.setText(resourcesProvider.addButtonText())
        binding.addButton.setOnClickListener {
            // Opens the name screen in create mode, with no identifier and the back flag set.
            startActivity(UserNameActivity.createIntent(this, true, null, true))
        }

        userAdapter = UserAdapter(this, object: UserAdapter.UserAdapterListener {
            override fun onUserSelected(identifier: String) {
                presenter.onUserSelected(identifier)
            }

            override fun onUserEdit(identifier: String) {
                // Opens the same screen with createNewUser false and the selected user's
                // identifier.
                startActivity(UserNameActivity.createIntent(this@UserListActivity, false, identifier, true))
            }

            override fun delete(identifier: String) {
                presenter.onUserDelete(identifier)
            }
        })

        setUpRecyclerView()
    }

    override fun createContentView(): View {
        binding = UserListBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * finish runs first. When refresh is true, a new task stack is then started from the home
     * intent.
     */
    override fun onClose(refresh: Boolean) {
        finish()

        // relaunch from the home intent
        if (refresh) {
            TaskStackBuilder.create(this)
                .addNextIntent(resourcesProvider.homeIntent())
                .startActivities()
        }
    }

    /**
     * For example, isEditing true gives the editing title, a disabled add button and a done item.
     * false restores the default title, enables the add button and shows the edit label.
     */
    override fun showUsers(users: List<UserItem>, isEditing: Boolean) {
        userAdapter.submitList(users)

        if (isEditing) {
            binding.title.setText(resourcesProvider.editingTitle())
            binding.addButton.isEnabled = false
        } else {
            binding.title.setText(resourcesProvider.defaultTitle())
            binding.addButton.isEnabled = true
        }

        // recreate menu
        with (binding.toolbar.menu) {
            // Clearing before adding keeps the menu at one item across repeated calls.
            clear()
            add(if (isEditing) resourcesProvider.doneLabel() else resourcesProvider.editLabel()).setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }


}
