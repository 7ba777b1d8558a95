/*
 * Shows layer choices in two or three swipeable tabs, either as a dialog or embedded, and passes
 * user actions to the hosting activity through LayerToggleHost. Fragment arguments read in
 * onCreate decide which buttons appear and whether dialog styling applies, and onCreateView then
 * builds the pager, tab listener and buttons. The clear button's state is recomputed from the
 * host's feature set when the view is built, when a tab is selected and on resume. The current tab
 * index is saved to the activity's preferences on pause and restored on resume.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

open class LayerToggleTabsDialog protected constructor(private val tabMode: TabMode) : DialogFragment() {

    /**
     * A no-argument constructor gives three tabs, and TwoTabsDialog has its own, so the framework
     * can recreate either variant.
     */
    constructor() : this(TabMode.ThreeTabs)

    enum class TabMode {
        TwoTabs,
        ThreeTabs
    }

    companion object

    /** Dialog variant showing two tabs. */
    class TwoTabsDialog : LayerToggleTabsDialog(TabMode.TwoTabs)

    /**
     * Each page fragment is created on first request and reused for that position afterwards; item
     * ids equal positions.
     */
    private inner class TabsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val zeroTab by lazy {
            createTabFragment(0)
        }

        private val oneTab by lazy {
            createTabFragment(1)
        }

        private val twoTab by lazy {
            createTabFragment(2)
        }

        /**
         * In two-tab mode, page 0 is base layers and page 1 is overlays; in three-tab mode, pages
         * 0, 1 and 2 are base layers, layers and overlays.
         */
        override fun getPageTitle(position: Int): String {
            return when (position) {
                1 -> if (tabMode == TabMode.TwoTabs) {
                    getString(R.string.overlays)
                } else {
                    getString(R.string.layers)
                }
                2 -> getString(R.string.overlays)
                else -> getString(R.string.baseLayers)
            }
        }

        override fun getCount(): Int {
            return if (tabMode == TabMode.TwoTabs) 2 else 3
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> zeroTab
                1 -> oneTab
                else -> twoTab
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var clearButton: Button

    private var listener: LayerToggleHost? = null

    private var mapViewId = 0

    private var embedded = false

    private var showCloseButton = true

    private var showManageClearButton = true

    private val prefs: SharedPreferences
        get() = requireActivity().getPreferences(Activity.MODE_PRIVATE)

    /**
     * This is false when there is no host, no feature set 0, or no visible selectable overlay.
     */
    private fun hasCheckedLayers(): Boolean {
        listener?.getFeatureSet(0)?.run {
            for (o in getSelectableOverlays()) if (o.isVisible()) return true
        }

        return false
    }

    /**
     * Without a host, clearing is allowed. If the host's overlay id at 0 is -1, it is allowed only
     * while some overlay is visible.
     */
    private fun canClearLayers(): Boolean {
        return listener?.let {
            return if (it.getOverlayId(0) == -1L) {
                hasCheckedLayers()
            } else true
        } ?: true
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onManageClick(view: View) {
        listener?.onStateChanged(-1)
        dismiss()
    }

    /**
     * The button stays disabled until updateClearButton runs again.
     */
    private fun onClearClick(view: View) {
        listener?.clearTiledOverlay(-1)
        (viewPager.adapter as TabsPagerAdapter).getItem(viewPager.currentItem).run {
            (this as BaseMapFragment<*>?)?.let {
                it.onMapAttached()
            }
        }
        clearButton.isEnabled = false
    }

    /**
     * Positions outside 0 to 2 throw. Position 2 is reached only in three-tab mode, because
     * getCount caps the pager.
     */
    protected open fun createTabFragment(position: Int): Fragment {
        return when (position) {
            0 -> LayerListTabFragment()
            1 -> if (tabMode == TabMode.TwoTabs) TwoTabsLayerFragment() else ThreeTabsLayerFragment()
            2 -> MapOverlaysListTabFragment()
            else -> throw IllegalStateException("Illegal position $position")
        }
    }

    /**
     * clearButton is lateinit, so this and updateClearButton throw if called before onCreateView.
     */
    fun setClearEnabled(enabled: Boolean) {
        clearButton.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments keep the defaults: map view id 0, not embedded, and both button groups
        // shown.
        arguments?.run {
            mapViewId = getInt("mapview_id", 0)
            embedded = getBoolean("emb", false)
            showCloseButton = getBoolean("show.close.bt", true)
            showManageClearButton = getBoolean("show.manage_and_clear.bt", true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A non-null activity must implement LayerToggleHost, or the cast throws. With a null
        // activity, every host call is skipped.
        listener = activity as LayerToggleHost?

        val v = inflater.inflate(R.layout.layerToggleTabs, container, false)

        viewPager = v.findViewById(R.id.viewPager)
        viewPager.adapter = TabsPagerAdapter(childFragmentManager)
        // The limit equals the page count, so every tab's fragment is kept alive.
        viewPager.offscreenPageLimit = if (tabMode == TabMode.TwoTabs) 2 else 3

        tabLayout = v.findViewById(R.id.tabLayout)
        val switcher = v.findViewById<ViewSwitcher>(R.id.viewSwitcher)
        if (showManageClearButton) {
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    updateClearButton()
                    // Tab 0 shows the switcher's first child and any other tab shows its second
                    // child.
                    val i = if (tab.position == 0) 0 else 1
                    if (i != switcher.displayedChild) {
                        switcher.displayedChild = i
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // do nothing
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // do nothing
                }
            })
        } else {
            // No tab listener is added here, so tab changes no longer recheck the clear button.
            switcher.visibility = View.GONE
        }

        val closeBt: Button = v.findViewById(R.id.btClose)
        if (showCloseButton) {
            closeBt.setOnClickListener { view -> onCloseClick(view) }
            val manageBt = v.findViewById<Button>(R.id.btManage)
            manageBt.setOnClickListener { view -> onManageClick(view) }
        } else {
            closeBt.visibility = View.INVISIBLE
        }

        clearButton = v.findViewById(R.id.btClear)
        updateClearButton()
        clearButton.setOnClickListener { view -> onClearClick(view) }

        if (!embedded) {
            dialog?.run {
                setCanceledOnTouchOutside(true)
                window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
        return v
    }

    override fun onPause() {
        val idx = viewPager.currentItem

        prefs.edit().run {
            putInt("last_tab", idx)
            apply()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val savedIndex = prefs.getInt("last_tab", 0)
        // Index 0 is already the pager's default, so only later tabs need restoring.
        if (savedIndex > 0) {
            viewPager.currentItem = savedIndex
        }
        updateClearButton()
    }

    fun updateClearButton() {
        clearButton.isEnabled = canClearLayers()
    }
}
