/*
 * Collects a name and description for a route, and either writes them into a stored RouteInfo or
 * hands them to the hosting activity. onCreate reads the arguments and loads the route named by
 * "_id", and onCreateDialog builds an AlertDialog around the custom layout. It pre-fills the
 * fields, shows a folder spinner when folder rows exist and adds optional buttons from the
 * arguments. The save button and the description field's done action both go through saveName,
 * which branches on withParent. The save button starts disabled unless withParent is set, and the
 * first edit in either field enables it.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import app.geo.ScreenHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.IdItemAdapter
import model.DBItem
import model.RouteInfo
import waypoints.RouteDatabase

/**
 * Dialog to enter the name and description of a route.
 */
class EnterNameDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    companion object

    private lateinit var nameField: EditText
    private lateinit var descField: EditText
    private var positiveButton: Button? = null
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View
    private lateinit var routeManager: RouteDatabase
    /**
     * Loaded in onCreate from the "_id" argument. It stays null without that argument, and then
     * updateRouteAndClose writes nothing to the database.
     */
    private var existingRoute: RouteInfo? = null
    /**
     * Comes from the "action" argument (-1 when absent) and is passed back unchanged to the
     * listener.
     */
    private var actionId = -1

    /**
     * The "xtra" argument bundle. On save in the withParent case, "desc" and "parentFolderId" are
     * added to it, or to a new bundle when it is null.
     */
    private var extras: Bundle? = null
    /**
     * Comes from "store_with_on_finish_listener". When true, saveName reports to the activity
     * instead of updating the database, and the save button is enabled as soon as the dialog
     * shows.
     */
    private var withParent = false
    /**
     * Stays -1 unless the folder spinner reports a selection.
     */
    private var parentFolderId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeManager = RouteDatabase.getInstance(ctx)

        // onCreate runs before onCreateDialog, so existingRoute and withParent are set by the time
        // the views are filled.
        arguments?.let {
            if (it.containsKey("_id")) {
                existingRoute = routeManager.getRouteInfo(it.getLong("_id"))
            }
            withParent = it.getBoolean("store_with_on_finish_listener", false)
            actionId = it.getInt("action", -1)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val builder = AlertDialog.Builder(ctx)
        val layoutInflater = layoutInflater
        val view = layoutInflater.inflate(R.layout.enter_name_dlg, null)
        // look up the views of the custom layout
        nameField = view.findViewById(R.id.name_edittext)
        descField = view.findViewById(R.id.description_edittext)
        folderGroup = view.findViewById(R.id.folder_ll)
        folderSpinner = view.findViewById(R.id.spinner)

        existingRoute?.also {
            nameField.setText(it.name)
            descField.setText(it.description)
        }

        val args = arguments
        // A "name.sug" value replaces the route name set above. The saved instance state wins over
        // the arguments.
        if (savedInstanceState?.containsKey("name.sug") == true) {
            nameField.setText(savedInstanceState.getString("name.sug"))
        } else if (args?.containsKey("name.sug") == true) {
            nameField.setText(args.getString("name.sug"))
        }

        // Only rows with itemType 1 are offered. When none exist, the folder group keeps its
        // layout visibility and parentFolderId stays -1.
        val folderItems = routeManager.queryRouteInfos("itemType=?", arrayOf("1"), null, null)
        if (folderItems.isNotEmpty()) {
            folderSpinner.adapter = IdItemAdapter(ctx!!, folderItems, android.R.layout.simple_spinner_item)
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Stores the id the adapter reports for the chosen row.
                    parentFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

            folderGroup.visibility = View.VISIBLE
        }

        // Both fields share this watcher, so an edit in either one enables saving.
        nameField.addTextChangedListener(this)
        descField.addTextChangedListener(this)

        // Only the description field handles the keyboard action.
        descField.setOnEditorActionListener(this)

        builder.setView(view)
        builder.setPositiveButton(R.string.save) { di, i -> onSaveClicked(ctx, di, i) }

        if (args?.getBoolean("show_open_settings_bt") == true) {
            builder.setNeutralButton(R.string.open_settings) { di, i ->
                onSettingsClicked(ctx, di, i)
            }
        }

        args?.let {
            if (it.containsKey("title")) {
                builder.setTitle(it.getString("title"))
            }

            if (it.containsKey("cnclbl")) {
                builder.setCancelable(it.getBoolean("cnclbl"))
            }

            if (it.containsKey("bt.neg.txt")) {
                builder.setNegativeButton(it.getString("bt.neg.txt")) { di, i ->
                    onNegativeClicked(di, i)
                }
            }

            if (it.containsKey("xtra")) {
                extras = it.getBundle("xtra")
            }
        }

        val ad = builder.create()
        // The dialog's buttons can be looked up only after it is shown, so the positive button is
        // fetched in the show listener.
        ad.setOnShowListener { dlgInterface ->
            onDialogShown(dlgInterface)
        }
        return ad
    }

    private fun onSaveClicked(ctx: Context?, di: DialogInterface, i: Int) {
        // ctx is the context captured when the dialog was built; the non-null assertion throws if
        // it was null.
        ScreenHelper.hideKeyboard(ctx!!, nameField)
        saveName()
    }

    private fun onSettingsClicked(ctx: Context?, di: DialogInterface, i: Int) {
        try {
            // The settings activity class is resolved by name from a string resource. If it is not
            // found, the exception is logged and nothing opens.
            val cls = Class.forName(getString(R.string.settings_activity_class))

            val intent = Intent(ctx, cls)
            activity?.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Logger.logException(e)
        }
    }

    private fun onNegativeClicked(di: DialogInterface, i: Int) {
        dialog?.dismiss()
    }

    private fun onDialogShown(di: DialogInterface) {
        positiveButton = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        // The button stays disabled until the first text change, unless withParent is set.
        positiveButton?.isEnabled = withParent
    }

    override fun onEditorAction(view: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
        return when (i) {
            // Returns true to consume the done action and false for any other action, so default
            // handling continues.
            EditorInfo.IME_ACTION_DONE -> {
                saveName()
                true
            }
            else -> false
        }
    }

    override fun afterTextChanged(editable: Editable) {
        // Any change enables saving, including one that leaves a field empty.
        positiveButton?.isEnabled = true
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    private fun saveName() {
        // In the withParent case the hosting activity must implement NameResultListener, otherwise
        // an IllegalStateException is thrown. The trimmed name goes as a parameter, and the
        // trimmed description goes in the bundle.
        if (withParent) {

            val activity = activity
            if (activity is NameInputDialog.NameResultListener) {
                val b = extras ?: Bundle()
                b.run {
                    putString("desc", descField.text.toString().trim().toString())
                    putLong("parentFolderId", parentFolderId)
                }

                (activity as NameInputDialog.NameResultListener).onNameChosen(
                    actionId,
                    nameField.text.toString().trim().toString(),
                    null,
                    b
                )
            } else throw IllegalStateException("activity is not of type EnterNameDialogListener")
        } else {
            updateRouteAndClose()
        }
    }

    private fun updateRouteAndClose() {
        // Only an existing route is updated. The toast and the dismiss happen either way.
        existingRoute?.also {
            it.name = nameField.text.toString().trim().toString()
            it.description = descField.text.toString().trim().toString()
            routeManager.updateRouteInfo(it)
        }
        Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
    }
}
