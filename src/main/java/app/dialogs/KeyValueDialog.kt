/*
 * Shows label/value pairs as rows of a RecyclerView inside a dialog fragment. A caller builds the
 * arguments with toBundle, which turns a JSONObject into two parallel string lists, "labels" and
 * "values", in the order its keys are iterated. onCreateView joins these lists back into
 * LabeledValue rows by index and hands them to LabelAdapter. The adapter inflates one
 * item_key_value row per entry and fills in its two text views.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import app.lazy.LabelsAndValues
import org.json.JSONObject
import kotlin.math.min

class KeyValueDialog : DialogFragment() {

    /**
     * One row of the list. Both parts are shown as plain text.
     */
    private data class LabeledValue(val label: String, val value: String)

    /**
     * Looks up the two text views once per inflated row, so binding a recycled row only sets their
     * text.
     */
    private class LabelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val labelView: TextView = itemView.findViewById(R.id.labelText)
        val valueView: TextView = itemView.findViewById(R.id.valueText)
    }

    /**
     * The item list is fixed when the adapter is built and never changes afterwards, so the
     * adapter needs no change notifications.
     */
    private class LabelAdapter(
        private val inflater: LayoutInflater,
        private val items: List<LabeledValue>,
    ) : RecyclerView.Adapter<LabelViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): LabelViewHolder {
            val view = inflater.inflate(
                R.layout.item_key_value,
                parent, false
            )
            return LabelViewHolder(view)
        }

        /**
         * Sets both texts on every bind, so a recycled row never keeps the text of an earlier
         * item.
         */
        override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
            val item = items[position]
            holder.labelView.text = item.label
            holder.valueView.text = item.value
        }

        override fun getItemCount(): Int = items.size
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        state: Bundle?,
    ): View? {
        val ctx = requireContext()
        val view = inflater.inflate(R.layout.keyValueDialog, container, false)

        val rv = view.findViewById<RecyclerView>(R.id.list)
        rv.layoutManager = LinearLayoutManager(ctx)


        // With no arguments, no adapter is set and the list stays empty.
        arguments?.let { b ->
            val labels: List<String>? = b.getStringArrayList("labels")
            val values: List<String>? = b.getStringArrayList("values")

            val items = mutableListOf<LabeledValue>()
            // Entries are paired by index and cut to the shorter list, so 3 labels and 2 values
            // give 2 rows. If either list is missing, the adapter gets an empty list.
            if ((labels != null) && (values != null)) {
                for (i in 0 until min(labels.size, values.size)) {
                    val label = labels[i]
                    val value = values[i]
                    items.add(LabeledValue(label, value))
                }
            }

            val inflater = requireActivity().layoutInflater
            rv.adapter = LabelAdapter(inflater, items)
        }

        return view
    }

    companion object {
        /**
         * Keeps one label and one value per key, both added in the same loop step, so index i of
         * labels always matches index i of values. Each value is stored through toString, so
         * numbers, booleans and nested objects or arrays appear as their text form.
         */
        private fun parseLabelsAndValues(json: JSONObject): LabelsAndValues {
            val labels = mutableListOf<String>()
            val values = mutableListOf<String>()

            for (label in json.keys()) {
                labels.add(label)
                values.add(json.get(label).toString())
            }

            return LabelsAndValues(labels, values)
        }

        /**
         * Pass the JSONObject as bundle to the [KeyValueDialog].
         *
         * @param json The JSON object with label/value entries.
         * @return A bundle that can be used with [KeyValueDialog].
         */
        fun toBundle(json: JSONObject): Bundle {
            val labsAndVals = parseLabelsAndValues(json)

            val b = Bundle()
            // These keys must match the ones read in onCreateView.
            b.putStringArrayList("labels", labsAndVals.labels as ArrayList<String?>)
            b.putStringArrayList("values", labsAndVals.values as ArrayList<String?>)

            return b
        }
    }
}
