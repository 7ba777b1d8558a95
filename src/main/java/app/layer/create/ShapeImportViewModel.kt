/*
 * Loads a shape file off the main thread, checks that it holds data, and publishes the parsed
 * source, several counts and the file's display name through LiveData for the UI to observe.
 * importShapeFile must finish successfully before saveShape can store anything, because saving
 * reads the source and name that the import sets; otherwise saveShape posts an error and returns
 * false. Load failures go to errorMessage while a missing name goes to validationError, so
 * observers can tell the two apart.
 */
package app.layer.create

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.geo.ErrorMessages
import app.geo.FileUtils
import app.geo.Logger
import app.shapes.list.StreamLoader
import com.miberen.mapapp.R
import app.style.StyleSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import waypoints.ShapesManager

class ShapeImportViewModel : ViewModel() {

    /**
     * Set only after a non-empty load, and saveShape passes this object to ShapesManager.
     */
    private val shapeData = MutableLiveData<StyleSource>()

    private val pointCount = MutableLiveData<Int>()
    private val shapeData2 = MutableLiveData<Int>()
    private val name = MutableLiveData<Int>()

    private val errorMessage = MutableLiveData<String>()
    private val featureCount = MutableLiveData<String>()
    private val validationError = MutableLiveData<String>()

    private var skipInvalid = false
    private var singleLayer = false

    private var showWarnings = false

    fun setSkipInvalid(enabled: Boolean) {
        skipInvalid = enabled
    }

    fun setSingleLayer(enabled: Boolean) {
        this.singleLayer = enabled
    }

    fun setShowWarnings(showWarnings: Boolean) {
        this.showWarnings = showWarnings
    }

    fun importShapeFile(
        ctx: Context,
        shapeReader: StreamLoader,
        shapeFile: Uri
    ) {
        // Launched on Main so LiveData can be set with .value directly; only the loading call
        // moves to IO, and the coroutine is cancelled when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val shape =
                    withContext(Dispatchers.IO) {
                        shapeReader.loadShape(
                            ctx,
                            shapeFile,
                            null
                        )
                    }
                // A null result and an empty shape are handled the same way: the error is posted
                // and none of the fields below change, so values from an earlier import stay in
                // place.
                if (shape == null || shape.isEmpty()) {
                    errorMessage.value = "${FileUtils.displayName(ctx, shapeFile)} contains no data!"
                    return@launch
                }

                shapeData.value = shape
                pointCount.value = shape.points.size
                // Sums two collection sizes, e.g. 3 features and 2 polylines give 5.
                this@ShapeImportViewModel.shapeData2.value = shape.features.size + shape.polylines.size
                name.value = shape.vertices.size + shape.rings.size
                // featureCount holds the file's display name, which getName exposes and saveShape
                // uses as the stored name.
                this@ShapeImportViewModel.featureCount.value = FileUtils.displayName(ctx, shapeFile)
            } catch (e: Exception) {
                Logger.logException(e)
                // Any exception thrown while loading, including inside the IO block, is caught
                // here, logged and turned into a user message.
                errorMessage.value = ErrorMessages.forException(e, ctx)
            }
        }
    }

    fun saveShape(ctx: Context): Boolean {
        val name = featureCount.value
        // Checked before the source, so with neither a name nor data only validationError is set.
        if (name.isNullOrBlank()) {
            validationError.value = ctx.getString(R.string.nameRequired)
            return false
        }

        val source = shapeData.value
        if (source == null) {
            errorMessage.value = ctx.getString(R.string.noDataLoaded)
            return false
        }

        // True is returned once store returns; its own outcome is not checked here.
        ShapesManager.getInstance(ctx)
            .store(source, name)

        return true
    }

    fun getErrorMessage(): MutableLiveData<String> {
        return errorMessage
    }

    fun getShapeData(): MutableLiveData<StyleSource> {
        return shapeData
    }

    fun getName(): MutableLiveData<String> {
        return featureCount
    }

    fun getValidationError(): MutableLiveData<String> = validationError

    fun getFeatureCount(): MutableLiveData<Int> {
        return shapeData2
    }

    fun getPointCount(): MutableLiveData<Int> {
        return pointCount
    }

    fun getVertexCount(): MutableLiveData<Int> {
        return name
    }
}
