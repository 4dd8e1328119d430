/*
 * Gives fragments built on it a fade-in enter transition and a fade-out exit transition.
 */
package zennetro.myscarystory.base

import androidx.fragment.app.Fragment
import androidx.transition.Fade

open class BaseFragment : Fragment(){
        init {
            enterTransition = Fade(Fade.MODE_IN)
            exitTransition = Fade(Fade.MODE_OUT)
        }
    }
