/*
 * Runs a single nearby search for a coordinate: the JSON is fetched and parsed on the IO
 * dispatcher, and the results are published to LiveData on the main thread. The searching and
 * searchDone flags make a call do nothing while a search is running or after one has finished.
 */
package com.miberen.mapapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.geo.GeoMath
import app.geo.HttpClient
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SearchViewModel : ViewModel() {

    private val httpClient = HttpClient()
    val results = MutableLiveData<ArrayList<MFSearchResult>?>()

    private var searchDone = false
    private var searching = false

    fun search(lat: Double, lon: Double) {
        if (searchDone.not() && searching.not()) {
            searching = true
            viewModelScope.launch(Dispatchers.Main) {
                // Cancellation is rethrown so the coroutine stops. Any other failure, such as a
                // network or JSON error, yields null.
                val list = try { withContext(Dispatchers.IO) {
                    val searchResults = ArrayList<MFSearchResult>()
                    val latStr = GeoMath.formatPrecise(lat)
                    val lonStr = GeoMath.formatPrecise(lon)
                    val url = "https://tc2.mapsearch.example/mfi/searchMFM?lat=$latStr&lon=$lonStr"
                    val responseStr = httpClient.fetchText(url).body

                    // A null body gives an empty list. That still marks the search as done, but
                    // results is not updated.
                    if (responseStr != null) {
                        val json = JSONObject(responseStr)
                        val jArray = json.getJSONArray("results")
                        for (i in 0 until jArray.length()) {
                            val itemJson = jArray.getJSONObject(i)
                            val item = MFSearchResult.fromJson(itemJson)
                            // Items that fromJson cannot build are skipped.
                            if (item != null) searchResults.add(item)
                        }
                    }
                    searchResults
                } } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
                // On failure only searching is cleared, so a later call can retry.
                if (list == null) {
                    searching = false
                    return@launch
                }
                if (list.isNotEmpty()) {
                    results.value = list
                }
                searchDone = true
                searching = false
            }
        }
    }
}
