/*
 * Lists MapIcons.MapIcon entries in a RecyclerView, one row per icon inflated from mapIconItem and
 * showing the icon's resId drawable; tapping a row reports the icon's id, not its position, to the
 * optional listener.
 */
package app.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.MapIcons

/**
 * Adapter for a list of map icons.
 *
 */
class MapIconAdapter(
    private val ctx: Context,
    private val icons: List<MapIcons.MapIcon>,
    private val listener: OnIconClickListener?
) :
    RecyclerView.Adapter<MapIconAdapter.IconViewHolder>() {

    interface OnIconClickListener {
        fun onIconSelected(iconId: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.mapIcon)
    }

    private val inflater = LayoutInflater.from(ctx)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val v = inflater.inflate(R.layout.mapIconItem, parent, false)
        return IconViewHolder(v)
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    override fun onBindViewHolder(holder: IconViewHolder, i: Int) {
        val icon = icons[i]
        holder.icon.setImageResource(icon.resId)
        // The click listener is replaced on every bind because rows are recycled, so each tap
        // reports the icon bound last; with a null listener taps do nothing.
        holder.icon.setOnClickListener {
            listener?.onIconSelected(icon.id)
        }
    }
}
