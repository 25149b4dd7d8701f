package base

import androidx.fragment.app.Fragment

/**
 * The SDK's fragments: the host activity asks the shown one first when back is pressed.
 */
open class BaseFragment : Fragment() {

    /** True when the fragment handled the back press itself. */
    open fun onBackPressed(): Boolean = false
}
