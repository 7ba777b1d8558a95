package routing

import androidx.annotation.DrawableRes

/** A route type offered by a provider, as shown on its button: name and icon (null for none). */
class RouteProviderInfo(val name: String, @DrawableRes val icon: Int? = null)
