package com.miberen.mapapp

import androidx.fragment.app.Fragment

/** Hands a screen ([BaseFragmentActivity]) the fragment it shows as its content. */
interface FragmentProvider<F : Fragment> {
    fun getFragment(): F
}

/** A content fragment that is its own provider. */
abstract class GridFragment : Fragment(), FragmentProvider<GridFragment> {
    override fun getFragment(): GridFragment = this
}
