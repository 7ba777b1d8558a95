/*
 * Shows a dialog holding an expandable list of named groups, each with child entries, and reports
 * the value behind the chosen child or children to the hosting activity through Callback.
 * Arguments are read in onCreateDialog, and GroupData unpacks them into parallel lists of group
 * names, child labels and return values. GroupAdapter reads those lists to draw rows. In single
 * mode a child click sends one value and closes the dialog. In multi mode clicks toggle entries in
 * a selection set, the OK button is enabled once enough rows are checked, and pressing OK sends
 * every selected value at once.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.R

import app.geo.Logger
import app.geo.NetworkChecker

/**
 * A [DialogFragment] that shows am expandable list with either just one or multiple selectable entries.
 */
class ExpandableListDialogFragment : DialogFragment() {

    /**
     * Set from the "groups" argument in onCreateDialog; GroupAdapter copies its lists when it is
     * constructed, so this must be assigned before createListView runs.
     */
    private var groups: GroupData? = null
    private lateinit var listView: ExpandableListView
    private var adapter: GroupAdapter? = null
    /**
     * Opaque request code handed back unchanged in both Callback methods, so the activity can tell
     * which request a result belongs to.
     */
    private var action = 0
    private var returnData: Intent? = null
    private var multiSelect = false

    /**
     * The minimum selections when in multi select mode.
     */
    private var minSelections = 1
    private lateinit var dialog: AlertDialog
    private lateinit var okButton: Button
    /**
     * Group/child pairs currently checked in multi mode; GroupChildPosition's value equality lets
     * a second click on the same child remove its entry.
     */
    private val selected = HashSet<GroupChildPosition>()
    private var hasGroupBg = false
    private var groupBgColor = 0

    /**
     * Positions map straight onto GroupData's parallel lists: group i is groupNames[i], and its
     * children are childLists[i].
     */
    private inner class GroupAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        /**
         * Both lists are captured once at construction; calling getGroupNames or getChildren also
         * builds GroupData's return-value lists that the click handlers later read.
         */
        private val groupNames = groups?.getGroupNames()
        private val childLists = groups?.getChildren()

        override fun getGroupCount(): Int {
            // With no groups set this reports 0 groups, so the list shows nothing.
            return groupNames?.size ?: 0
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return childLists!![groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupNames!![groupPosition]
        }

        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return childLists!![groupPosition][childPosition]
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Child ids repeat across groups, for example child 0 of every group has id 0; they are
         * unique only within their group.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupView(
                groupPosition: Int,
                isExpanded: Boolean,
                convertView: View?,
                parent: ViewGroup,
        ): View {
            val gv: View
            val gvh: GroupViewHolder
            if (convertView == null) {
                gv = inflater.inflate(
                        R.layout.listGroupItem,
                        parent, false,
                )
                // The colour is applied only when a row is first inflated; recycled rows already
                // carry it because the setting is fixed for the fragment.
                if (hasGroupBg) {
                    gv.setBackgroundColor(groupBgColor)
                }
                gvh = GroupViewHolder(gv)
                gv.tag = gvh

            } else {
                gv = convertView
                gvh = gv.tag as GroupViewHolder
            }
            gvh.textView!!.text = getGroup(groupPosition).toString()
            return gv
        }

        override fun getChildView(
                groupPosition: Int,
                childPosition: Int,
                isLastChild: Boolean,
                convertView: View?,
                parent: ViewGroup,
        ): View {
            val cv: View
            val cvh: ChildViewHolder
            if (convertView == null) {
                // The row layout depends on multiSelect, which is settled before the list is
                // built, so a recycled convertView always has the matching layout.
                cv = inflater.inflate(
                        if (multiSelect) R.layout.multiChoiceItem else R.layout.singleChoiceItem,
                        parent, false,
                )
                cvh = ChildViewHolder()
                cvh.textView = cv.findViewById(android.R.id.text1)
                cv.tag = cvh
            } else {
                cv = convertView
                cvh = cv.tag as ChildViewHolder
            }
            cvh.textView.text = childLists!![groupPosition][childPosition]
            return cv
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Build the list-view
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        adapter = GroupAdapter(inflater)
        val lv = inflater.inflate(R.layout.expandableList, null) as ExpandableListView
        lv.itemsCanFocus = false
        // Starts in single-choice mode; onCreateDialog switches to multiple choice when
        // multiSelect is set.
        lv.choiceMode = ListView.CHOICE_MODE_SINGLE
        lv.setAdapter(adapter)
        return lv
    }

    /**
     * Handles a child tap and returns true so the list treats the click as consumed.
     */
    private fun onChildClick(
        dlgFrag: ExpandableListDialogFragment,
        exLv: ExpandableListView,
        view: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        if (dlgFrag.multiSelect) {
            // The flat position counts group headers and expanded children together, which is the
            // index the checked-item state uses.
            val itemPos = dlgFrag.listView.getPositionForView(view)
            val newState = !dlgFrag.listView.isItemChecked(itemPos)
            val gcp = GroupChildPosition(groupPosition, childPosition)
            if (newState) {
                dlgFrag.selected.add(gcp)
            } else {
                dlgFrag.selected.remove(gcp)
            }
            dlgFrag.listView.setItemChecked(itemPos, newState)
            // Example: with minSelections = 2, checking one row leaves OK disabled and checking a
            // second row enables it.
            dlgFrag.okButton.isEnabled = dlgFrag.listView.checkedItemCount >= dlgFrag.minSelections
        } else {
            // Single selection: hand the chosen value to the activity and close.
            val act = dlgFrag.activity
            // The value is delivered only if the activity passes NetworkChecker.isAlive and
            // implements Callback; otherwise the click just closes the dialog.
            if (NetworkChecker.isAlive(act) && act is Callback) {
                // Finds the return value at the same group and child index as the tapped label.
                val retVal = dlgFrag.groups?.getRetValues()?.get(groupPosition)?.get(childPosition)
                if (retVal != null) {
                    act.onItemSelected(dlgFrag.action, retVal, dlgFrag.returnData)
                } else {
                    Logger.debug("retVal is null !!")
                }
            }
            // Dismisses whether or not a value was delivered.
            dlgFrag.dialog.dismiss()
        }
        return true
    }

    /**
     * Sends all selected return values in one call, skipping any pair with no return value;
     * HashSet iteration means the array order is not tied to list order.
     */
    private fun onPositiveClick(act: FragmentActivity, dlgFrag: ExpandableListDialogFragment, di: DialogInterface, i: Int) {
        if (act is Callback) {
            // With nothing selected, no callback is made and the dialog simply closes.
            if (dlgFrag.selected.isNotEmpty()) {
                val temp = ArrayList<ListItem>()
                for (gcp in dlgFrag.selected) {
                    val retVal = dlgFrag.groups?.getRetValues()?.get(gcp.group)?.get(gcp.child)
                    if (retVal != null) {
                        temp.add(retVal)
                    }
                }
                act.onItemsSelected(dlgFrag.action, temp.toTypedArray(), dlgFrag.returnData)
            }
        }
    }

    /**
     * The positive button exists only after the dialog is shown, so its reference and first
     * enabled state are set here rather than in onCreateDialog.
     */
    private fun onDialogShow(dlgFrag: ExpandableListDialogFragment, di: DialogInterface) {
        val dlg = dlgFrag.dialog
        // want to check button-state at the beginning
        dlgFrag.okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
        dlgFrag.okButton.isEnabled = dlgFrag.listView.checkedItemCount >= dlgFrag.minSelections
    }

    private fun setGroupBgColor(p: Int) {
        hasGroupBg = true
        groupBgColor = p
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments

        // An arguments bundle that lacks "groups" is rejected, but a fragment with no arguments at
        // all goes on with groups null and shows an empty list.
        if (args != null && !args.containsKey("groups")) {
            throw IllegalArgumentException("No groups given!")
        }

        var dialogTitle: String? = null
        var okTxt = getString(android.R.string.ok)
        if (args != null) {
            if (args.containsKey("returnData")) {
                returnData = args.getParcelable("returnData")
            }
            if (args.containsKey("multislct")) {
                multiSelect = args.getBoolean("multislct")
            }
            if (args.containsKey("minsels")) {
                minSelections = args.getInt("minsels")
            }
            if (args.containsKey("grp0_bg_colot")) {
                setGroupBgColor(args.getInt("grp0_bg_colot"))
            }
            if (args.containsKey("action")) {
                action = args.getInt("action")
            }
            if (args.containsKey("title")) {
                dialogTitle = args.getString("title")
            }
            if (args.containsKey("bt.pos.txt")) {
                okTxt = args.getString("bt.pos.txt") ?: getString(android.R.string.ok)
            }

            groups = args.getParcelable("groups")
        }

        val act = requireActivity()
        val inflater = act.layoutInflater
        // Built after every argument is parsed, because the adapter reads groups and multiSelect
        // as soon as it is constructed.
        listView = createListView(inflater)

        val bob = AlertDialog.Builder(act)
        bob.setView(listView)
        if (dialogTitle != null) {
            bob.setTitle(dialogTitle)
        }

        val adapter = adapter!!

        // expand all groups
        for (i in 0 until adapter.groupCount) {
            // Every group is expanded up front, so all children are visible and clickable without
            // tapping headers.
            listView.expandGroup(i)
        }

        listView.setOnChildClickListener { exLv, v, groupPosition, childPosition, id ->
            onChildClick(this, exLv, v, groupPosition, childPosition, id)
        }

        // Only multi mode gets an OK button; single mode returns its result straight from the
        // child click.
        if (multiSelect) {
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            bob.setPositiveButton(okTxt) { di: DialogInterface, i: Int ->
                onPositiveClick(act, this, di, i)
            }
        }
        // A null listener still lets the button dismiss the dialog.
        bob.setNegativeButton(android.R.string.cancel, null)

        dialog = bob.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnShowListener { di: DialogInterface ->
            onDialogShow(this, di)
        }
        return dialog
    }

    /**
     * Also applies the tap-outside-to-cancel setting here, on the dialog that onCreateDialog
     * stored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        return v
    }

    companion object {}

    private class GroupViewHolder(p: View) {
        val textView: TextView? = p.findViewById(R.id.groupText)
    }

    private class ChildViewHolder {
        lateinit var textView: TextView
    }

    /**
     * Value key for one selected child, with equality and hashing over both indices so HashSet
     * matches pairs by value.
     */
    private class GroupChildPosition(
            val group: Int,
            val child: Int,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GroupChildPosition) return false

            if (group != other.group) return false
            if (child != other.child) return false

            return true
        }

        /**
         * Example: group 2, child 3 gives 31 * 2 + 3 = 65.
         */
        override fun hashCode(): Int {
            var result = group
            result = 31 * result + child
            return result
        }

        override fun toString(): String {
            return "GroupAndChildPosition(group=$group, child=$child)"
        }
    }

    /**
     * A list-item used for value-retrieval after clicking a child-entry.
     */
    abstract class ListItem : Parcelable

    class StringItem(val text: String) : ListItem() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
        }

        companion object CREATOR : Parcelable.Creator<StringItem> {

            /**
             * Reads back the single string that writeToParcel wrote.
             */
            override fun createFromParcel(parcel: Parcel) = StringItem(parcel.readString()!!)

            override fun newArray(size: Int) = Array<StringItem?>(size) { null }
        }
    }

    class IntItem(val value: Int) : ListItem() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(value)
        }

        companion object CREATOR : Parcelable.Creator<IntItem> {

            override fun createFromParcel(parcel: Parcel) = IntItem(parcel.readInt())

            override fun newArray(size: Int) = Array<IntItem?>(size) { null }
        }
    }

    /**
     * Holds group names in insertion order, each with its child labels and a parallel list of
     * return values, and flattens them into index-based lists for the adapter.
     */
    class GroupData() : Parcelable {

        /**
         * Keyed by group name; LinkedHashMap keeps the order of addGroup calls, and that order
         * sets the display order.
         */
        private val children = LinkedHashMap<String, ArrayList<String>>()
        private val retValueMap = LinkedHashMap<String, ArrayList<ListItem>?>()
        /**
         * Built lazily by buildLists; they stay null until getGroupNames or getChildren is first
         * called.
         */
        private var groupNames: ArrayList<String>? = null
        private var childValues: ArrayList<ArrayList<String>>? = null
        private var retValueLists: ArrayList<ArrayList<ListItem>?>? = null

        private constructor(parcel: Parcel) : this() {
            parcel.readBundle(GroupData::class.java.classLoader)?.also { bundle ->
                for (key in bundle.keySet()) {
                    // Return-value entries share the bundle with their group's label list; a key
                    // such as "A_retvals" is skipped when "A" also exists, so it is not read as a
                    // group.
                    if (key.endsWith("_retvals") && bundle.containsKey(key.removeSuffix("_retvals"))) continue
                    bundle.getStringArrayList(key)?.also {
                        children[key] = it
                        retValueMap[key] = bundle.getParcelableArrayList(retValKey(key))
                    }
                }
            }
        }

        private fun retValKey(group: String) = "${group}_retvals"

        /**
         * Adding the same group name again replaces its children and return values. retValues is
         * copied into a new list, while childNames is stored as given.
         */
        fun addGroup(group: String, childNames: ArrayList<String>, retValues: ArrayList<out ListItem>) {
            children[group] = childNames
            retValueMap[group] = ArrayList(retValues)
        }

        fun getChildren(): ArrayList<ArrayList<String>>? {
            buildLists()
            return childValues
        }

        fun getGroupNames(): ArrayList<String>? {
            buildLists()
            return groupNames
        }

        /**
         * Runs once: after the first build, later addGroup calls are not reflected in the
         * flattened lists.
         */
        private fun buildLists() {
            if (groupNames == null) {
                val entrySet = children.entries
                groupNames = ArrayList(entrySet.size)
                childValues = ArrayList(entrySet.size)
                retValueLists = ArrayList(entrySet.size)
                for ((group, childList) in entrySet) {
                    groupNames!!.add(group)
                    childValues!!.add(childList)

                    retValueLists!!.add(retValueMap[group])
                }
            }
        }

        override fun describeContents(): Int = 0

        /**
         * Example: group "A" is written as key "A" (labels) and key "A_retvals" (items), which the
         * parcel constructor pairs up again.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val bundle = Bundle()
            for ((group, childList) in children) {
                bundle.putStringArrayList(group, childList)
                bundle.putParcelableArrayList(retValKey(group), retValueMap[group])
            }
            dest.writeBundle(bundle)
        }

        /**
         * Returns null until buildLists has run; the handlers rely on GroupAdapter having
         * triggered it.
         */
        fun getRetValues(): ArrayList<ArrayList<ListItem>?>? = retValueLists

        companion object CREATOR : Parcelable.Creator<GroupData> {

            override fun createFromParcel(parcel: Parcel) = GroupData(parcel)

            override fun newArray(size: Int) = Array<GroupData?>(size) { null }

            /**
             * Example: {"Fruit": ["Apple"]} yields group "Fruit" with label "Apple" and return
             * value StringItem("Apple"), so each label is also its return value.
             */
            fun fromMap(map: Map<String, List<String>>): GroupData {
                val e = GroupData()

                for ((group, list1) in map) {
                    val list2 = ArrayList<ListItem>()
                    for (entry in list1) {
                        list2.add(StringItem(entry))
                    }
                    e.addGroup(group, ArrayList(list1), list2)
                }

                return e
            }
        }
    }

    /**
     * Implemented by the host activity: single mode calls onItemSelected, and OK in multi mode
     * calls onItemsSelected.
     */
    interface Callback {
        fun onItemSelected(action: Int, item: ListItem, returnData: Intent?)
        fun onItemsSelected(action: Int, items: Array<ListItem>, returnData: Intent?)
    }
}
