/*
 * Shows the steps of the first route in the activity-scoped view model as a scrollable list.
 * onCreateView inflates the layout and wires the expandable header so that any change in its
 * expanded state asks the plan fragment, found by tag, to close the instructions. It attaches an
 * adapter only when the view model holds a valid result whose first route has instructions. The
 * adapter binds each instruction to a row holder's views and numbers the steps from one. The
 * renderer created with the fragment is shut down in onDestroy.
 */
package app.route.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import com.miberen.mapapp.R
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.miberen.views.RouteSignView
import navigation.InstructionFormatter
import routing.Instruction
import routing.Route

class RouteInstructionsFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so this fragment reads the same route result that other
     * parts of that activity see.
     */
    private val viewModel: RouteProviderViewModel by activityViewModels()
    private val instructionRenderer = InstructionFormatter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragmentRouteInstructions, container, false)
        val ctx = requireContext()

        rootView.findViewById<ExpandableTitledLinearLayout>(R.id.expandableLayout).setExpandedStateChangedListener(object :
            ExpandableTitledLinearLayout.ExpandedStateChangedListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                // The expanded flag is not checked, so expanding and collapsing both trigger
                // closing. The tag lookup gives null when no fragment with that tag is attached,
                // and the type check means only a RoutePlanFragment is asked to close.
                val parentFragm = parentFragmentManager.findFragmentByTag("frag_calc_route_on_map")
                if (parentFragm != null && parentFragm is RoutePlanFragment) {
                    parentFragm.closeInstructions()
                }
            }
        })

        val rvInstructions = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        rvInstructions.layoutManager = LinearLayoutManager(ctx)

        // If the holder is null or not valid, or the first route has no instructions, no adapter
        // is set and the list shows no rows.
        val holder = viewModel.routeResult
        if (holder?.isValid == true) {
            // firstOrNull gives null for an empty route list, and casting to the nullable Route
            // keeps that null instead of throwing.
            val route = holder.getRoutes().firstOrNull() as Route?
            route?.instructions?.let { instructions ->
                val adapter = InstructionAdapter(ctx, instructions) {

                }
                rvInstructions.adapter = adapter
            }
        }

        return rootView
    }

    override fun onDestroy() {
        // Tied to the fragment's lifetime rather than its view's, so the renderer survives view
        // recreation until the fragment itself is destroyed.
        instructionRenderer.shutdown()
        super.onDestroy()
    }

    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stepNumber: TextView = itemView.findViewById(R.id.tvStepNumber)
        val instruction: TextView = itemView.findViewById(R.id.tvInstruction)
        val distance: TextView = itemView.findViewById(R.id.tvDistance)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        val summary: TextView = itemView.findViewById(R.id.tvSummary)
        val roadName: TextView = itemView.findViewById(R.id.tvRoadName)
        val signView: RouteSignView = itemView.findViewById(R.id.routeSign)
    }

    private class InstructionAdapter(
        private val context: Context,
        private val instructions: List<Instruction>,
        private val onClick: (Instruction) -> Unit
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        private val formatter = DistanceFormatter()
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val view = inflater.inflate(R.layout.itemRouteInstruction, parent, false)
            return InstructionViewHolder(view)
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]

            // Adapter positions start at zero, so position 0 shows step "1".
            holder.stepNumber.text = (position + 1).toString()
            holder.instruction.text = instruction.text
            holder.distance.text = DistanceUnits.convert(instruction.distance, formatter).format(context)
            holder.duration.text = DistanceUnits.formatDuration(instruction.duration)
            // A null road name becomes an empty string, which clears any text left from the
            // holder's earlier binding.
            holder.roadName.text = instruction.road.getName(context) ?: ""
            // For example, a start label "A" and an end label "B" show as "A - B".
            holder.summary.text = "${instruction.startLabel} - ${instruction.endLabel}"
            holder.signView.setTurnInstruction(instruction)

            // The listener is set again on every bind, so a recycled row reports the instruction
            // it currently shows.
            holder.itemView.setOnClickListener { onClick(instruction) }
        }

        override fun getItemCount(): Int = instructions.size
    }
}
