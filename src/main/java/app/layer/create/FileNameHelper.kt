package app.layer.create

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Page adapter of a [WizardFragment]; remembers the page fragments it creates by position.
 */
abstract class FileNameHelper(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val pages = HashMap<Int, BaseDialogFragment>()

    fun register(position: Int, page: BaseDialogFragment) {
        pages[position] = page
    }

    fun getFragment(position: Int): BaseDialogFragment? = pages[position]
}
