package pages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Page fragment that builds its view with the context it is attached to.
 */
abstract class BaseFragment : Fragment() {

    abstract fun onCreateView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return onCreateView(requireContext(), inflater, container)
    }
}
