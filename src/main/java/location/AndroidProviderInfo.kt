package location

import com.miberen.mapapp.R

/**
 * Info of the platform (LocationManager) provider; its "title" is the preference screen with the
 * provider's settings (update interval and distance, network use).
 */
internal class AndroidProviderInfo : ProviderInfo() {

    override fun getTitleResId() = R.xml.prefs_provider_android
}
