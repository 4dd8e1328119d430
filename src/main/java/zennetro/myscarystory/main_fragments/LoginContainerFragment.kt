/*
 * Hosts the account screens inside a FrameLayout it builds in code, and swaps them through its
 * child fragment manager. On first creation it shows the profile if a user is signed in, otherwise
 * the main registration screen. The public replaceTo methods move between email login, email
 * registration, first-time setup, profile and profile editing. Each one replaces whatever fills
 * the container. The companion helpers turn any Fragment reference into this container, or into
 * null when it is not one.
 */
package zennetro.myscarystory.main_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import zennetro.myscarystory.R
import zennetro.myscarystory.profile.ProfileEditFragment
import zennetro.myscarystory.profile.ProfileFragment
import zennetro.myscarystory.register.LoginByEmailFragment
import zennetro.myscarystory.register.RegisterByEmailFragment
import zennetro.myscarystory.register.RegisterMainFragment
import zennetro.myscarystory.register.UpdateUserAfterSingUpFragment
import zennetro.myscarystory.utils.Helpers

class LoginContainerFragment : Fragment() {
    companion object {
        /**
         * Returns the receiver when it is a LoginContainerFragment, and null for any other
         * fragment or for null.
         */
        fun Fragment?.toLoginContainer(): LoginContainerFragment? {
            return if (this is LoginContainerFragment) this else null
        }
        /**
         * The extension and this function would both compile to a static method taking a Fragment,
         * so the JvmName gives this one a distinct JVM name.
         */
        @JvmName("toLoginContainerOf") fun toLoginContainer(fragment: Fragment?) = fragment.toLoginContainer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = FrameLayout(requireContext())
        // Every child transaction targets this id, and the child manager finds the container by
        // it, so it must be set before the view is returned.
        layout.id = R.id.loginContainerId

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated container keeps the screen its child fragment manager restored.
        if (savedInstanceState != null) return

        // The sign-in state is only checked here, on first creation. Later changes move between
        // screens through the replaceTo methods.
        if (Helpers.checkIsUserSigned())
            childFragmentManager.beginTransaction().replace(R.id.loginContainerId, ProfileFragment()).commit()
        else
            childFragmentManager.beginTransaction().replace(R.id.loginContainerId, RegisterMainFragment()).commit()
    }

    /**
     * None of the replacements in this class adds to the back stack, so Back does not step through
     * the screens shown inside the container.
     */
    fun replaceToLoginEmail() {
        childFragmentManager.beginTransaction().replace(R.id.loginContainerId, LoginByEmailFragment()).commit()
    }

    fun replaceToEmailRegister() {
        childFragmentManager.beginTransaction().replace(R.id.loginContainerId, RegisterByEmailFragment()).commit()
    }

    fun replaceToUserFirstEdit() {
        // Nothing else tells this screen it became visible, which is when it shows the rules.
        val fragment = UpdateUserAfterSingUpFragment()
        childFragmentManager.beginTransaction().replace(R.id.loginContainerId, fragment).runOnCommit { fragment.userVisibleHint = true }.commit()
    }

    fun replaceToProfile() {
        childFragmentManager.beginTransaction().replace(R.id.loginContainerId, ProfileFragment()).commit()
    }

    fun replaceToProfileEdit() {
        childFragmentManager.apply {
            // Clears every child back-stack entry synchronously, since a null name with INCLUSIVE
            // pops them all, before the edit screen replaces the current one.
            popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            beginTransaction().replace(R.id.loginContainerId, ProfileEditFragment()).commit()
        }
    }

    fun replaceToMain() {
        childFragmentManager.beginTransaction().replace(R.id.loginContainerId, RegisterMainFragment()).commit()
    }
}
