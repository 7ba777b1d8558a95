/*
 * Non-cancelable dialog that shows the license and privacy policy as ViewPager pages. A third
 * ads-settings page is added only when both the euAdsConsent resource flag and the
 * "euAdsConsentTab" argument are true. Selecting a page sets the ViewFlipper to the child with the
 * same index, so each page has its own button row. Continue either sends the user to the ads page
 * while consent is missing or accepts the license. Accept records consent but completes only if
 * Continue led to the ads page first. Accepting calls LifecycleListener.onStarted and Close calls
 * onStopped; both then remove the fragment tagged TAGFRAG.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.geo.Logger

/**
 * A [DialogFragment] showing license information.
 *
 */
class LicenseDialog : DialogFragment() {

    /**
     * Set only when Continue redirects to the ads page; Accept completes only when this is true.
     */
    private var privacyPageReached: Boolean = false
    /**
     * Becomes true when the ads page is selected or Accept is clicked; once set, Continue accepts
     * directly.
     */
    private var consentGiven: Boolean = false

    /**
     * True only when both the resource flag and the argument allow it; it selects the three-page
     * adapter.
     */
    private var showEuConsentTab = false

    /**
     * Inner, so getString uses the dialog's resources; open, so ExtendedPagerAdapter can add the
     * third page. The lazy fragments keep one instance per page. The adapter tags its fragments by
     * getItemId (the position) and calls getItem only when no fragment with that tag exists yet.
     */
    open inner class LicensePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val licenseFragment by lazy {
            WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("asset.html", "license.html")
                    putBoolean("chk_loc", true)
                }
            }
        }
        private val privacyFragment by lazy {
            WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("asset.html", "privacy_policy.html")
                    putBoolean("chk_loc", true)
                }
            }
        }

        /**
         * Any position other than 0 maps to the privacy page; ExtendedPagerAdapter handles
         * position 2 before this is reached.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> licenseFragment
                else -> privacyFragment
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                0 -> getString(R.string.license)
                else -> getString(R.string.privacyPolicy)
            }
        }

        override fun getCount() = 2
        override fun getItemId(position: Int) = position.toLong()
    }

    inner class ExtendedPagerAdapter(fm: FragmentManager) : LicensePagerAdapter(fm) {
        private val extraFragment by lazy { AdsSettingsFragment() }

        override fun getItem(position: Int): Fragment {
            return if (position == 2) {
                extraFragment
            } else {
                super.getItem(position)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 2) {
                getString(R.string.adsSettings)
            } else {
                super.getPageTitle(position)
            }
        }

        /**
         * Pages 0 and 1 come from LicensePagerAdapter and page 2 from this subclass.
         */
        override fun getCount() = 3
    }

    /**
     * Remove this [DialogFragment] from the UI.
     */
    private fun dismissLicenseFragment() {
        // dismiss and remove this from the activity
        val fragMgr = parentFragmentManager
        // Only removes the dialog if it was added under TAGFRAG; otherwise nothing happens.
        fragMgr.findFragmentByTag(TAGFRAG)?.also {
            fragMgr.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Notify the activity about the accepted license and remove the dialog.
     */
    private fun onLicenseAccepted() {
        Logger.info("licenseTermsAccepted()")
        (activity as? LifecycleListener)?.onStarted()
        dismissLicenseFragment()
    }

    /**
     * Handler for the close button. Notify the activity and remove dialog.
     */
    private fun onCloseClicked(v: View) {
        (activity as? LifecycleListener)?.onStopped()
        dismissLicenseFragment()
    }

    /**
     * Select the "next" tab.
     */
    private fun onNextClicked(pager: ViewPager, v: View) {
        // Always jumps to the privacy page, whatever page is current.
        pager.currentItem = 1
    }

    private fun onContinueClicked(pager: ViewPager, v: View) {
        // Example: with the consent tab enabled and no consent yet, Continue moves to page 2 and
        // sets privacyPageReached. Selecting that page also sets consentGiven, so the next
        // Continue or Accept completes.
        if (showEuConsentTab && !consentGiven) {
            // go to the ad settings tab to give consent
            pager.currentItem = 2
            privacyPageReached = true
        } else {
            onLicenseAccepted()
        }
    }

    private fun onAcceptClicked(pager:ViewPager, v: View) {
        consentGiven = true
        // Example: if the user swipes straight to page 2 and taps Accept, privacyPageReached is
        // still false. The user is sent back to page 1 with a hint, and Continue there then
        // accepts because consentGiven is now true.
        if (privacyPageReached) {
            onLicenseAccepted()
        } else {
            // return to the privacy tab
            pager.currentItem = 1
            Toast.makeText(context, R.string.privacyPolicyHint, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if called before the dialog is created, which is why it runs
        // here and not in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.dialogTheme)

        // The resource flag gates the argument, so the argument alone cannot enable the ads page.
        if (resources.getBoolean(R.bool.euAdsConsent)) {
            arguments?.apply {
                if (containsKey("euAdsConsentTab")) {
                    showEuConsentTab = getBoolean("euAdsConsentTab", false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.welcome_license, container, false)

        // Adapters use childFragmentManager so the page fragments are nested inside this dialog.
        val adapter = if (showEuConsentTab) ExtendedPagerAdapter(childFragmentManager) else LicensePagerAdapter(childFragmentManager)
        val pager = v.findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = adapter

        val buttonClose = v.findViewById<Button>(R.id.btClose)
        buttonClose.setOnClickListener { onCloseClicked(it) }

        val flipper = v.findViewById<ViewFlipper>(R.id.viewFlipper)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageSelected(position: Int) {
                flipper.displayedChild = position
                // Only the ads page hides Close, so the user cannot leave from there without
                // accepting.
                buttonClose.visibility = if (position > 1) View.INVISIBLE else View.VISIBLE
                // Merely viewing the ads page counts as consent for onContinueClicked and
                // onAcceptClicked.
                if (position == 2) consentGiven = true
            }
        })

        v.findViewById<Button>(R.id.btNext).setOnClickListener { onNextClicked(pager, it) }
        v.findViewById<Button>(R.id.btContinue).setOnClickListener { onContinueClicked(pager, it) }
        v.findViewById<Button>(R.id.btAccept).setOnClickListener { onAcceptClicked(pager, it) }

        // Back presses and outside touches do not dismiss the dialog; only the buttons remove it.
        isCancelable = false

        return v
    }

    companion object {
        const val TAGFRAG = "lic"
    }
}
