package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import com.miberen.mapapp.model.RouteInstruction
import waypoints.RouteDatabase

/**
 * Lists the stored instructions of the route given as the "route_id" argument, one numbered row
 * each with its text, distance and duration.
 */
class RouteInstructionsListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val routeId = arguments?.getLong("route_id", -1L) ?: -1L
        val instructions = RouteDatabase.getInstance(ctx).getInstructions(routeId)

        val rv = RecyclerView(ctx)
        rv.layoutManager = LinearLayoutManager(ctx)
        rv.adapter = InstructionAdapter(inflater, instructions)
        return rv
    }

    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stepNumber: TextView = itemView.findViewById(R.id.tvStepNumber)
        val instruction: TextView = itemView.findViewById(R.id.tvInstruction)
        val distance: TextView = itemView.findViewById(R.id.tvDistance)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
    }

    private class InstructionAdapter(
        private val inflater: LayoutInflater,
        private val instructions: List<RouteInstruction>
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        private val formatter = DistanceFormatter()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            return InstructionViewHolder(inflater.inflate(R.layout.item_route_instruction, parent, false))
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]
            holder.stepNumber.text = (position + 1).toString()
            holder.instruction.text = instruction.text
            holder.distance.text = DistanceUnits.convert(instruction.distance, formatter).format(inflater.context)
            holder.duration.text = DistanceUnits.formatDuration(instruction.duration)
        }

        override fun getItemCount(): Int = instructions.size
    }
}
