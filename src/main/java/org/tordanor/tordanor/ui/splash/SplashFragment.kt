/*
 * Shows a notification permission prompt as a Compose view and requests the POST_NOTIFICATIONS
 * runtime permission when the user opens settings while the view model still reports it as
 * required. The launcher is registered as a field initializer, at construction time. This is
 * before the fragment is created, as the Activity Result API requires, and its result is handed
 * back to the view model. createComponent finds the nearest InteractionHost among parent fragments
 * or the activity. It builds the Dagger component from that host's listener and the lifecycle, and
 * injects the view model used by both the view and the permission callback.
 */
package org.tordanor.tordanor.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import base.BaseFragment
import injection.AppComponentProvider
import interaction.InteractionHost
import javax.inject.Inject
import lookup.ComponentLookup
import splashscreen.NotificationPermissionPrompt
import splashscreen.SplashComponent
import splashscreen.SplashModule
import splashscreen.SplashViewModel
import theme.AppTheme

class SplashFragment : BaseFragment<SplashComponent>() {

    @Inject
    lateinit var viewModel: SplashViewModel

    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.isNotEmpty()) {
            // An empty result map carries no grant or deny answers, so it is not forwarded to the
            // view model.
            viewModel.onPermissionsResult(result)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                AppTheme.Theme {
                    // Reading the collected state here subscribes the composition, so the prompt
                    // recomposes whenever permissionRequired changes.
                    val permissionRequired = viewModel.permissionRequired.collectAsState().value

                    NotificationPermissionPrompt(
                        isEnabled = !permissionRequired,
                        onOpenSettings = {
                            if (permissionRequired) {
                                permissionLauncher.launch(arrayOf("android.permission.POST_NOTIFICATIONS"))
                            }
                        },
                        onContinue = viewModel::onContinue
                    )
                }
            }
        }
    }

    override fun createComponent(): SplashComponent {
        val builder = DaggerSplashComponent.builder()
            .parent((ComponentLookup.findComponent(this) as AppComponentProvider).appComponent())

        // Nearest parent fragment implementing InteractionHost, else the activity
        var host: Fragment? = parentFragment
        // Same lookup as in other screens: the first ancestor implementing InteractionHost wins,
        // else the activity, else an IllegalStateException.
        while (host != null && host !is InteractionHost) {
            host = host.parentFragment
        }
        val interactionHost = host as? InteractionHost
            ?: requireActivity() as? InteractionHost
            ?: throw IllegalStateException(
                "No interaction " + InteractionHost::class.simpleName + " found in parent fragments or parent activity"
            )

        // also injects this fragment before the component is returned, so viewModel is set before
        // onCreateView or the permission callback use it.
        return builder
            .module(
                SplashModule(
                    lifecycle,
                    interactionHost.listener()
                )
            )
            .build()
            .also { component ->
                component.inject(this)
            }
    }
}
