package app.color

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal strip of colour swatches in the recycler view; a tap on one hands its colour to cb.
 * Like MapIconStrip it keeps no selected state.
 */
class ColorStrip(ctx: Context, recyclerView: RecyclerView, colors: IntArray, cb: (color: Int) -> Unit) {

    init {
        val size = (40 * ctx.resources.displayMetrics.density).toInt()
        recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = colors.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(4, 4, 4, 4) }
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.setBackgroundColor(colors[position])
                holder.itemView.setOnClickListener { cb(colors[position]) }
            }
        }
    }
}
