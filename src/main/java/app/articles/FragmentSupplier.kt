/*
 * Wraps one fragment as a function that returns that same instance every time.
 */
package app.articles

import androidx.fragment.app.Fragment

class FragmentSupplier(
    private val fragment: Fragment,
) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
