/*
 * Lets the user edit the marker, stroke and fill properties of the style held by the
 * activity-shared StyleViewModel, and redraws the hosting activity's map after each change.
 * onCreateView binds the layout's views to the lateinit fields, then starts observing
 * styleLiveData. Each emitted style fills the controls for every style interface it implements and
 * hides the container sections for the others. Every control callback writes straight into the
 * emitted style object and then calls refreshMapStyle, so the edit reaches the map without a new
 * LiveData value.
 */
package app.shapes.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.color.ColorStrip
import com.miberen.mapapp.R
import app.style.FillStyle
import app.style.MarkerStyle
import app.style.StrokeStyle
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.MapIconStrip
import com.miberen.mapapp.view.WideSeekbar

class StyleEditFragment : Fragment() {

    /**
     * Scoped to the activity, so every fragment of the same activity that asks for StyleViewModel
     * gets this same instance and its styleLiveData.
     */
    private val viewModel: StyleViewModel by activityViewModels()

    /**
     * Section containers; the observer sets one to GONE when the emitted style lacks that kind of
     * property.
     */
    private lateinit var containerMarker: View
    private lateinit var containerStroke: View
    private lateinit var containerArea: View

    private lateinit var wsMarkerSize: WideSeekbar
    private lateinit var recyclerviewMarkerColor: RecyclerView
    private lateinit var recyclerViewMarkerSymbol: RecyclerView

    private lateinit var wsStrokeWidth: WideSeekbar
    private lateinit var recyclerViewContourColor: RecyclerView
    private lateinit var wsStrokeOpacity: WideSeekbar

    private lateinit var recyclerviewFillColor: RecyclerView
    private lateinit var wsFillOpacity: WideSeekbar

    /**
     * Precondition: the fragment must be attached to an
     * EditGDObjectStylePropertiesWithMapActivity, otherwise the cast fails with an exception.
     */
    private fun refreshMapStyle() {
        (activity as EditGDObjectStylePropertiesWithMapActivity).mapController.refreshMap()
    }

    private fun observeViewModel() {
        // Tied to the view lifecycle, so the observer stops with the view; each new value rebuilds
        // the strips and seekbar mappers for that style object.
        viewModel.styleLiveData.observe(viewLifecycleOwner) { styleOption ->

            val ctx = requireContext()

            // A style may implement several of MarkerStyle, StrokeStyle and FillStyle, so the
            // three checks are independent and not an else-if chain.
            if (styleOption is MarkerStyle) {
                ColorStrip(ctx, recyclerviewMarkerColor, resources.getIntArray(R.array.colorPalette)) { colorInt ->
                    styleOption.markerColor = colorInt
                    refreshMapStyle()
                }

                val sizes = listOf(MarkerStyle.Size.Small, MarkerStyle.Size.Medium, MarkerStyle.Size.Large)
                val labels = listOf(getString(StringIds.sizeSmall), getString(StringIds.sizeMedium), getString(StringIds.sizeLarge))
                // The starting label is found from the style's current size: Large gives index 2
                // and the Large label, while a size not in the list gives -1 and getOrElse falls
                // back to the Medium label.
                val sizesMapper = WideSeekbar.ListValueMapper(
                    labels,
                    labels.getOrElse(sizes.indexOf(styleOption.markerSize)) { getString(StringIds.sizeMedium) }
                )
                wsMarkerSize.valueMapper = sizesMapper
                sizesMapper.listener = object : WideSeekbar.ValueChangeListener<String> {
                    override fun onValueChanged(value: String, fromUser: Boolean) {
                        // The new size comes from the mapper's selected index, not the label
                        // string, so sizes and labels must stay in the same order.
                        styleOption.markerSize = sizes[sizesMapper.selectedIndex]
                        refreshMapStyle()
                    }
                }

                MapIconStrip(ctx, recyclerViewMarkerSymbol, MapIcons.MapIconCategory.Waypoint, true) { selectedMapIcon ->
                    styleOption.markerSymbol = selectedMapIcon.id.toString()
                    refreshMapStyle()
                }
            } else {
                containerMarker.visibility = View.GONE
            }

            if (styleOption is StrokeStyle) {
                ColorStrip(ctx, recyclerViewContourColor, resources.getIntArray(R.array.colorPalette)) { colorInt ->
                    styleOption.strokeColor = colorInt
                    refreshMapStyle()
                }

                // Built with 1f and 8f as the stroke width bounds, and seeded with the style's
                // current width before being attached to the seekbar.
                val strokeWidthSeekbarMapper = WideSeekbar.LinearValueMapper(1f, 8f)
                strokeWidthSeekbarMapper.currentValue = styleOption.strokeWidth
                strokeWidthSeekbarMapper.listener = object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        styleOption.strokeWidth = value
                        refreshMapStyle()
                    }
                }
                wsStrokeWidth.valueMapper = strokeWidthSeekbarMapper

                // Opacity uses bounds 0f and 1f; the listener writes each new value into
                // strokeOpacity.
                val strokeOpacitySeekbarMapper = WideSeekbar.LinearValueMapper(0f, 1f)
                strokeOpacitySeekbarMapper.currentValue = styleOption.strokeOpacity
                strokeOpacitySeekbarMapper.listener = object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        styleOption.strokeOpacity = value
                        refreshMapStyle()
                    }
                }
                wsStrokeOpacity.valueMapper = strokeOpacitySeekbarMapper
            } else {
                containerStroke.visibility = View.GONE
            }

            if (styleOption is FillStyle) {
                // The fill strip is given the colors array, while the marker and stroke strips use
                // colorPalette.
                ColorStrip(ctx, recyclerviewFillColor, resources.getIntArray(R.array.colors)) { colorInt ->
                    styleOption.fillColor = colorInt
                    refreshMapStyle()
                }

                val fillOpacitySeekbarMapper = WideSeekbar.LinearValueMapper(0f, 1f)
                fillOpacitySeekbarMapper.currentValue = styleOption.fillOpacity
                fillOpacitySeekbarMapper.listener = object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        styleOption.fillOpacity = value
                        refreshMapStyle()
                    }
                }
                wsFillOpacity.valueMapper = fillOpacitySeekbarMapper
            } else {
                containerArea.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.styleEditFragment, container, false)

        containerMarker = rootView.findViewById(R.id.containerMarker)
        containerStroke = rootView.findViewById(R.id.containerStroke)
        containerArea = rootView.findViewById(R.id.containerArea)

        recyclerviewMarkerColor = rootView.findViewById(R.id.recyclerviewMarkerColor)
        wsMarkerSize = rootView.findViewById(R.id.wsMarkerSize)
        recyclerViewMarkerSymbol = rootView.findViewById(R.id.recyclerViewMarkerSymbol)

        recyclerViewContourColor = rootView.findViewById(R.id.recyclerViewContourColor)
        wsStrokeWidth = rootView.findViewById(R.id.wsStrokeWidth)
        wsStrokeOpacity = rootView.findViewById(R.id.wsStrokeOpacity)

        recyclerviewFillColor = rootView.findViewById(R.id.recyclerviewFillColor)
        wsFillOpacity = rootView.findViewById(R.id.wsFillOpacity)

        // Must run after all the findViewById assignments, since the observer reads these lateinit
        // fields and would throw if one were unset.
        observeViewModel()

        return rootView
    }
}
