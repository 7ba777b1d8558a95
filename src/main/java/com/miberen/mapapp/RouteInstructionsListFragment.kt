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
import app.geo.GeoDistance
import com.miberen.mapapp.model.RouteInstruction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint
import kotlin.math.abs
import waypoints.RouteDatabase

/**
 * The stored turn instructions of the route whose id the arguments carry as "route_id" (else its
 * turns at its points): one row each, its text over its distance and duration.
 */
class RouteInstructionsListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val list = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        val routeId = arguments?.getLong("route_id", -1L) ?: -1L
        CoroutineScope(Dispatchers.Main).launch {
            val instructions = withContext(Dispatchers.IO) {
                val db = RouteDatabase.getInstance(ctx)
                db.getInstructions(routeId) ?: turnsOf(db.getRoutePoints(routeId) ?: arrayListOf())
            }
            list.adapter = InstructionAdapter(instructions)
        }
        return list
    }

    /**
     * A route without stored instructions (one no routing service made) turns at its points: the
     * turn by the change of direction there, over the distance to the next point; the last one ends it.
     */
    private fun turnsOf(points: List<GeoPoint>): List<RouteInstruction> = points.indices.map { i ->
        val gd = GeoDistance()
        RouteInstruction().apply {
            val next = points.getOrNull(i + 1)
            val prev = points.getOrNull(i - 1)
            if (next != null) distance = gd.distanceBetweenPoints(points[i], next)
            // the change of direction, -180..180, right positive
            val change = if (next == null || prev == null) 0.0
                else (gd.bearingBetweenPoints(points[i], next) - gd.bearingBetweenPoints(prev, points[i]) + 540) % 360 - 180
            val sharpness = when { abs(change) < 20 -> 0; abs(change) < 60 -> 1; abs(change) < 120 -> 2; else -> 3 }
            turnType = if (next == null) 4 else if (change < 0) -sharpness else sharpness
        }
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
            // a turn at a route's point has no time
            holder.details.text = DistanceUnits.formatDistance(instruction.distance).format(ctx) +
                    if (instruction.duration > 0) ", " + DistanceUnits.formatDuration(instruction.duration) else ""
        }

        override fun getItemCount() = instructions.size
    }
}
