/*
 * Shows a string map from the arguments as a sorted list of label and value rows, with an optional
 * remote image. onCreate reads the map; onCreateView starts a coroutine that builds the rows on
 * Dispatchers.Default. Each key is passed through CM.translate, each value through formatValue,
 * and a formatted address row is added. Back on the main thread, the coroutine installs an
 * InfoAdapter and switches the ViewFlipper to its second child. An "image" entry makes the
 * HTTPLoadingImageView visible and starts loading that URL; a load error hides the view again
 * through onLoadError.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.AddressFormatter
import app.geo.Logger
import com.miberen.mapapp.CM
import com.miberen.mapapp.R
import com.miberen.mapapp.view.HTTPLoadingImageView
import fragments.BaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsFragment : BaseFragment(), HTTPLoadingImageView.BaseCompassView {

    /**
     * Stays null without a "stringMap" argument; onCreateView then sets no adapter, loads no image
     * and leaves the flipper on its first child.
     */
    private var params: Map<String, String>? = null

    private lateinit var httpLoadingImgView: HTTPLoadingImageView

    /**
     * For example "addr_x" is returned as is, a three-character "yes" goes to CM.translate, and
     * any value of 20 or more characters is returned unchanged.
     */
    private fun formatValue(value: String): String {
        return when {
            // values starting with "addr" are kept as they are
            value.startsWith("addr") -> value
            // short values get translated
            else -> if (value.length < 20) CM.translate(value) else value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("stringMap")) {
                // The stored value must be a Serializable map of strings, such as a HashMap.
                params = it.getSerializable("stringMap") as Map<String, String>
            }
        }
    }

    override fun onLoadError(errMsg: String) {
        Logger.d(errMsg)
        httpLoadingImgView.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.details_frag, container, false)
        val ctx = requireContext()

        val viewFlipper = v.findViewById<ViewFlipper>(R.id.view_flipper)

        httpLoadingImgView = v.findViewById(R.id.http_loading_imgv) as HTTPLoadingImageView
        httpLoadingImgView.setErrorListener(this)

        val recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        params?.let { params ->
            CoroutineScope(Dispatchers.Main).launch {
                // translate the keys into labels and format the values
                val map = withContext(Dispatchers.Default) {
                    val tmpMap = HashMap<String, String>()
                    for (key in params.keys) {
                        // If two keys give the same label, the later key in iteration order
                        // overwrites the earlier one.
                        tmpMap[CM.translate(key)] = formatValue(params.getValue(key))
                    }
                    // add the formatted address, if there is one
                    val addr0 = AddressFormatter.format(tmpMap)
                    // The address row is added only when the formatted text is not blank, and it
                    // replaces any entry that already has the same label.
                    if (!addr0.isBlank()) {
                        tmpMap[CM.translate("address")] = addr0
                    }
                    // Sorts rows by label in natural string order; InfoAdapter shows them in that
                    // order.
                    tmpMap.toSortedMap()
                }

                val inflater = LayoutInflater.from(ctx)

                recyclerView.adapter = InfoAdapter(inflater, map)

                viewFlipper.displayedChild = 1
            }

            // Image loading starts right away and does not wait for the list coroutine.
            if (params.containsKey("image")) {
                httpLoadingImgView.visibility = View.VISIBLE
                httpLoadingImgView.setImageURL(params["image"])
            }
        }

        return v
    }

    private class InfoAdapter(private val inflater: LayoutInflater, private val sortedMap: Map<String, String>) :
        RecyclerView.Adapter<InfoViewHolder>() {

        /**
         * Copied once so a row position maps to a key; the map must not change after the adapter
         * is built.
         */
        private val keys: List<String> = sortedMap.keys.toList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
            val v = inflater.inflate(R.layout.genmap_info_row_item, parent, false)
            return InfoViewHolder(v)
        }

        override fun getItemCount(): Int {
            return keys.size
        }

        override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
            val key = keys[position]
            // getValue always finds the key, because keys came from the same map.
            val value = sortedMap.getValue(key)

            holder.titleView.text = key
            holder.subtitleView.text = value
        }
    }

    private class InfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title_view) as TextView
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle_view) as TextView
    }

    companion object
}
