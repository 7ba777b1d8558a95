/*
 * Adapts a list of group names and a parallel list of child layer lists to an expandable list
 * view. Group rows show the name, and child rows show the layer label, its optional category and
 * an icon. Both row kinds inflate their layout once and keep the found views in a holder stored in
 * the view's tag, so recycled rows are rebound without searching again. The icon comes from the
 * open getChildIcon, which reads the class names from the service locator unless filterDisabled is
 * set; in that mode every layer counts as not enabled.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.ExpandableLayersListAdapter.ViewHolderChild
import com.miberen.mapapp.ExpandableLayersListAdapter.ViewHolderGroup
import waypoints.LayerRepository.LayerInfo

/**
 * Shows an expandable list with the layer groups and, if expanded, the layers as children.
 */
open class BaseExpandableLayersListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val groups: List<String>,
    private val children: List<List<LayerInfo>>,
    private val filterDisabled: Boolean
) : BaseExpandableListAdapter() {

    /**
     * Class names checked by isLayerEnabled; a layer whose className is in this collection gets
     * the cacheable icon.
     */
    private val enabledLayers = ServiceLocator.getInstance(ctx).cacheClassNames


    /**
     * Read once from a boolean resource at construction; settings is filled in only when it is
     * true.
     */
    private val useCompactLayout = ctx.applicationContext.resources.getBoolean(R.bool.use_compact_layout)

    private var settings: MapAppSpecifics? = null

    init {
        if (useCompactLayout) {
            settings = ServiceLocator.getInstance(ctx)
        }
    }


    /**
     * Unpacks a GroupsAndChildrenInfo into the two lists; children[i] must hold the layers of
     * groups[i], or the getters index past the end.
     */
    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: LayerGroupHelper.GroupsAndChildrenInfo,
        filterDisabled: Boolean
    ) : this(
        ctx, inflater, groupsAndChildrenInfo.groups, groupsAndChildrenInfo.children, filterDisabled
    )

    /**
     * Appends the category in parentheses when it has text, e.g. label "Topo" with category
     * "Hiking" gives "Topo (Hiking)"; a null, empty or blank category leaves the bare label.
     */
    private fun buildChildLabel(layerInfo: LayerInfo): String {
        val cCats = layerInfo.category
        return if (!cCats.isNullOrBlank())
            layerInfo.label + " (" + cCats + ")"
        else layerInfo.label
    }


    /**
     * With filterDisabled true no layer is ever reported enabled, so getChildIcon never returns
     * the cacheable icon in that mode.
     */
    private fun isLayerEnabled(layerInfo: LayerInfo): Boolean {
        return if (filterDisabled)
            false
        else
            enabledLayers.contains(layerInfo.className)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): LayerInfo {
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is only the position within its group, so children of different groups can share
        // an id.
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val holder: ViewHolderChild
        // A null convertView means a new row, inflated with the parent for layout params but not
        // attached, with its views kept in the tag for later reuse.
        val view: View? = if (convertView == null) {
            val v = inflater.inflate(R.layout.layers_list_child, parent, false)
            holder = ViewHolderChild()
            holder.textView = v.findViewById<CheckedTextView>(android.R.id.text1)
            holder.button = v.findViewById<ImageButton>(R.id.ib_layer)
            holder.imageView = v.findViewById<ImageView>(R.id.iv_layer_icon)
            v.tag = holder
            v
        } else {
            // A reused row must come from this method, since its tag is cast to ViewHolderChild.
            holder = convertView.tag as ViewHolderChild
            convertView
        }
        val item = getChild(groupPosition, childPosition)
        holder.textView.text = buildChildLabel(item)
        val childIconId = getChildIcon(item)
        // -1 is getChildIcon's value for no icon; the image view is then removed from the layout
        // instead of left empty.
        holder.imageView.visibility = if (childIconId == -1) View.GONE else View.VISIBLE
        if (childIconId != -1)
            holder.imageView.setImageResource(childIconId)
        return view!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): String {
        return groups[groupPosition]
    }


    /**
     * Returns a drawable id or -1. An overlay that is not enabled gets -1, any enabled layer gets
     * the cacheable icon, and a non-overlay that is not enabled gets the default icon.
     */
    open fun getChildIcon(layerInfo: LayerInfo): Int {
        val overlay = layerInfo.isOverlay
        val enabled = isLayerEnabled(layerInfo)
        return when {
            overlay && !enabled -> -1

            enabled -> R.drawable.ic_layer_cacheable

            else -> R.drawable.ic_layer_default
        }
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val holder: ViewHolderGroup
        val view: View? = if (convertView == null) {
            // Group rows are inflated without a parent, so no layout params from the list are
            // applied.
            val v = inflater.inflate(R.layout.layers_list_group, null)
            holder = ViewHolderGroup()
            val tv = v.findViewById<TextView>(R.id.tv_group_name)
            holder.textView = tv
            v.tag = holder
            v
        } else {
            holder = convertView.tag as ViewHolderGroup
            convertView
        }
        holder.textView.text = getGroup(groupPosition)
        return view!!
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
