package core

import androidx.annotation.DrawableRes

/** A plugin's map symbol drawn with the drawable [resId]. */
class Marker(type: Symbol.Type, @DrawableRes val resId: Int) : Symbol(type)
