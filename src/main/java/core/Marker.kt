package core

import androidx.annotation.DrawableRes
import androidx.annotation.XmlRes

/**
 * A plugin's map symbol drawn with the drawable [resId]; [prefResId] is the preference XML of its
 * settings, -1 for none.
 */
class Marker(type: Symbol.Type, @DrawableRes val resId: Int, @XmlRes val prefResId: Int = -1) : Symbol(type)
