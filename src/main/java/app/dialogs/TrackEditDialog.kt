/*
 * Edits a stored track's name, activity and description. onCreate loads the Track2 by id from the
 * TrackDatabase instance, so it must run before onCreateDialog fills the fields from it. saveTrack
 * later writes the trimmed texts back to the same object, persists it with updateTrack and passes
 * the texts to the target fragment through onActivityResult. Save starts disabled once the dialog
 * is shown and is enabled by the first text change in any field, while the Done key in the
 * description saves directly.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import model.Track2
import com.miberen.mapapp.R
import waypoints.TrackDatabase

/**
 * A Dialog for editing a track's name and description.
 * It requires a Bundle with the id of the track to be edited provided with key 'track_id'
 *
 */
class TrackEditDialog : DialogFragment(),
    TextView.OnEditorActionListener, TextWatcher {

    private lateinit var trackMan: TrackDatabase

    private lateinit var etName: EditText
    private lateinit var etActivity: AutoCompleteTextView
    private lateinit var etDesc: EditText
    private var track: Track2? = null
    private lateinit var btSave: Button

    // 0 = name, 1 = description, 2 = activity
    private var focusField: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackMan = TrackDatabase.getInstance(requireContext())

        // With no arguments at all, track stays null, the fields open empty and saving only
        // dismisses.
        arguments?.let {
            if (!it.containsKey("track_id")) {
                throw IllegalStateException("Missing arguments!")
            }

            val trackId = it.getLong("track_id")
            track = trackMan.getTrack(trackId)

            // The optional fcsd key picks the field to select on show, using the codes noted at
            // focusField; the default 0 is the name.
            if (it.containsKey("fcsd")) {
                focusField = it.getInt("fcsd")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val builder = AlertDialog.Builder(ctx)
        val inflater = ctx.layoutInflater
        val v = inflater.inflate(R.layout.dlgTrackEdit, null)

        etName = v.findViewById(R.id.etTrackName)
        etActivity = v.findViewById(R.id.etTrackActivity)
        etDesc = v.findViewById(R.id.etTrackDesc)

        etName.setText(track?.name)
        etActivity.setText(track?.activity)
        etDesc.setText(track?.desc)

        // One watcher serves all three fields; it is attached after setText, so the prefilled
        // values fire no change events.
        etName.addTextChangedListener(this)
        etActivity.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)
        etDesc.setOnEditorActionListener(this)

        // The activity field only gets suggestions when the database returns at least one activity
        // name.
        val actList = trackMan.getActivityNames()
        if (actList.isNotEmpty()) {
            etActivity.setAdapter(
                ArrayAdapter(
                    requireContext(),
                    R.layout.activityListItem,
                    actList
                )
            )
        }

        builder.setView(v)
            .setPositiveButton(R.string.save) { _, _ -> saveTrack() }

        return builder.create().apply {
            // The positive button exists only once the dialog is shown, so btSave is taken here;
            // until then afterTextChanged skips it.
            setOnShowListener {
                btSave = getButton(AlertDialog.BUTTON_POSITIVE)
                btSave.isEnabled = false

                // Values other than 0, 1 or 2 select nothing; case 0 selects the name text without
                // requesting focus.
                when (focusField) {
                    0 -> {
                        etName.selectAll()
                    }
                    1 -> {
                        etDesc.selectAll()
                        etDesc.requestFocus()
                    }
                    2 -> {
                        etActivity.selectAll()
                        etActivity.requestFocus()
                    }
                }
            }
        }
    }

    private fun saveTrack() {
        track?.let {
            // Each field is trimmed before storing, so '  Hill walk ' is saved and returned as
            // 'Hill walk'.
            val name = etName.text.toString().trim()
            it.name = name
            val desc = etDesc.text.toString().trim()
            it.desc = desc
            val activity = etActivity.text.toString().trim()
            it.activity = activity

            trackMan.updateTrack(it)
            Toast.makeText(this.activity, R.string.changesSaved, Toast.LENGTH_SHORT).show()
            // The result Intent carries the same trimmed strings under name, desc and activity,
            // with the request code the target was set with.
            targetFragment?.let { targetFragment ->
                val returnIntent = Intent().apply {
                    putExtra("name", name)
                    putExtra("desc", desc)
                    putExtra("activity", activity)
                }
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, returnIntent)
            }
        }
        dialog?.dismiss()
    }

    /**
     * Only the description field is registered here; Done saves whether or not Save has been
     * enabled, and returning true consumes the action.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            return true
        }

        return false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Any change after the dialog is shown enables Save, even one that restores the original text.
        if (::btSave.isInitialized) {
            btSave.isEnabled = true // enable in any case
        }
    }

    companion object
}
