package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.DistanceUnits
import com.miberen.mapapp.model.RouteInstruction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.RouteDatabase

/**
 * The stored turn instructions of the route whose id the arguments carry as "route_id": one row
 * each, its text over its distance and duration.
 */
class RouteInstructionsListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val list = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        val routeId = arguments?.getLong("route_id", -1L) ?: -1L
        CoroutineScope(Dispatchers.Main).launch {
            val instructions = withContext(Dispatchers.IO) { RouteDatabase.getInstance(ctx).getInstructions(routeId) }
            list.adapter = InstructionAdapter(instructions ?: emptyList())
        }
        return list
    }

    private class RowHolder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(android.R.id.text1)
        val details: TextView = v.findViewById(android.R.id.text2)
    }

    private class InstructionAdapter(private val instructions: List<RouteInstruction>) : RecyclerView.Adapter<RowHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        )

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val instruction = instructions[position]
            val ctx = holder.itemView.context
            holder.text.text = "${position + 1}. ${instruction.text ?: instruction.getTurnText()}"
            holder.details.text = "${DistanceUnits.formatDistance(instruction.distance).format(ctx)}, " +
                    DistanceUnits.formatDuration(instruction.duration)
        }

        override fun getItemCount() = instructions.size
    }
}
