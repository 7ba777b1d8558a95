/*
 * Hosts a wizard as pages in a ViewPager2 with a shared proceed button, position text and hint
 * line, while subclasses supply the page adapter and the layer to show at the end. Pressing
 * proceed, calling proceed(), or swiping forward from a skippable page runs processPage, which
 * disables the button, sets navigating and hands the page fragment a callback. That callback
 * either queues a map state built from getWizardInput and finishes the activity, or re-enables the
 * button and advances or stays. The navigating flag keeps page changes made from the callback from
 * being processed again by the page-change listener.
 */
package app.layer.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R
import waypoints.LayerRepository

/**
 * The fragment to execute a number of steps (= pages) like in a wizard.
 */
abstract class WizardFragment<T: FileNameHelper> : Fragment() {

    /**
     * Made visible only while a page whose showsProgress is true is being processed.
     */
    private lateinit var progressRootView: View
    protected lateinit var viewPager: ViewPager2
    protected lateinit var wizardPageAdapter: T
    private lateinit var positionText: android.widget.TextView
    private lateinit var pageHintView: android.widget.TextView
    private lateinit var proceedButton: Button
    /**
     * Last page the listener handled; compared with the new position to detect a one-page forward
     * swipe.
     */
    private var currentPage = 0

    protected var navigating = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val resView = inflater.inflate(R.layout.wizardLayout, container, false)
        progressRootView = resView.findViewById(R.id.progressRoot)

        viewPager = resView.findViewById(R.id.viewpager)
        // Keeps up to three pages on each side of the current one retained rather than destroyed.
        viewPager.offscreenPageLimit = 3
        wizardPageAdapter = createWizardPageAdapter(this)
        viewPager.adapter = wizardPageAdapter

        viewPager.registerOnPageChangeCallback(object :
            androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {

                activity?.invalidateOptionsMenu()

                // a swipe to the next page processes the page that was left
                if (!navigating) {
                    // Only a move of exactly one page forward counts: swiping from 1 to 2
                    // processes page 1, while jumping from 1 to 3 or going back processes nothing.
                    if (position == currentPage + 1) {
                        val f = getPageFragment(currentPage) as BaseDialogFragment
                        if (f.isSkippable()) {
                            processPage(currentPage)
                        }
                    }
                }

                val fragment = getPageFragment(viewPager.currentItem)
                fragment?.let {
                    updatePositionText()
                    updatePageUi(it)
                    // Each page decides whether the user may swipe while it is shown.
                    viewPager.setUserInputEnabled(it.isUserInputEnabled)
                    // Updated only when a fragment is found for the current item; otherwise the
                    // old value stays.
                    currentPage = position
                }
            }
        })

        positionText = resView.findViewById(R.id.tvPosition)
        pageHintView = resView.findViewById(R.id.tvPageHint)

        proceedButton = resView.findViewById(R.id.btProceed)
        proceedButton.setOnClickListener(::onProceedClicked)

        return resView
    }

    fun getCurrentPageFragment(): BaseDialogFragment? {
        return wizardPageAdapter.getFragment(viewPager.currentItem)
    }

    protected fun getPageFragment(page: Int) = wizardPageAdapter.getFragment(page)

    private fun processCurrentPage() {
        val page = viewPager.currentItem
        processPage(page)
    }

    private fun processPage(page: Int) {
        // Ignores an index past the last page, e.g. page 4 when itemCount is 4.
        if (page >= wizardPageAdapter.itemCount) {
            return
        }

        val fragment = getPageFragment(page) as BaseDialogFragment
        val showProgress = fragment.showsProgress()

        if (showProgress) {
            progressRootView.visibility = View.VISIBLE
        }

        proceedButton.isEnabled = false
        // Set before the callback runs so the page change made inside it is not treated as a user
        // swipe.
        navigating = true
        fragment.setProcessCallback {
            if (it.isFinished()) {
                val layerInfo = getWizardInput()
                if (layerInfo != null) {
                    // The pending state is set before finish; with no layer info nothing is queued
                    // and the activity still closes.
                    val state = BaseMapActivity.ActivityState.factory.fromLayerInfo(requireContext(), layerInfo)
                    BaseMapActivity.setPendingState(state)
                }

                activity?.finish()
            } else {
                proceedButton.isEnabled = true

                if (it.isSuccessful()) {
                    if (it.hasNextPage()) {
                        val nextPage = page + 1
                        // The page change here happens while navigating is still true, so the
                        // listener only refreshes the UI and skips processing; then the next page
                        // is told it is shown.
                        viewPager.currentItem = nextPage
                        val nextFragment = getPageFragment(nextPage) as BaseDialogFragment
                        nextFragment.onPageShown()
                    } else {
                        proceedButton.isEnabled = true
                        navigating = false
                        updatePageUi(fragment)
                    }
                } else {
                    proceedButton.isEnabled = true
                    navigating = false
                    updatePageUi(fragment)
                }

                // Only reached on the non-finishing path; on finish the overlay is left as it is
                // while the activity closes.
                if (showProgress) {
                    progressRootView.visibility = View.GONE
                }
            }

            // Cleared after every callback, so a later swipe is processed again.
            navigating = false
        }
    }

    fun goToPreviousPage(): Boolean {
        // On the first page nothing moves and false is returned, so the caller can tell no page
        // was left.
        if (viewPager.currentItem != 0) {
            val previousPage = viewPager.currentItem - 1
            // Fires onPageSelected, but a backward move never matches the forward-swipe check
            // there.
            viewPager.currentItem = previousPage

            val page = getPageFragment(previousPage)
            page?.let {
                updatePositionText()
                updatePageUi(it)
                return true
            }
        }

        return false
    }

    /**
     * Get the layer to show on the map once the wizard is finished, or `null` if there is none.
     */
    protected abstract fun getWizardInput(): LayerRepository.LayerInfo?

    /**
     * Let the subclasses create the [RecyclerView.Adapter] being used for the [viewPager].
     * It should handle the number of shown pages as well.
     */
    abstract fun createWizardPageAdapter(fragment: Fragment): T

    private fun onProceedClicked(proceedView: View) {
        processCurrentPage()
    }

    fun proceed() {
        processCurrentPage()
    }

    fun updatePageUi(wmsFrag: BaseDialogFragment) {
        proceedButton.text = wmsFrag.getButtonText()

        val hintRes = wmsFrag.getHintResId()
        // -1 marks a page without a hint, which clears the text.
        if (hintRes != -1) {
            pageHintView.setText(hintRes)
        } else {
            pageHintView.text = ""
        }
    }

    protected fun updatePositionText() {
        // Shown one-based, e.g. item 0 of 4 pages reads "1 / 4".
        positionText.text = "${viewPager.currentItem + 1} / ${wizardPageAdapter.itemCount}"
    }
}
