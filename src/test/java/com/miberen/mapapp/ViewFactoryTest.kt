package com.miberen.mapapp

import android.app.Activity
import android.view.LayoutInflater
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Trip master fields: each type code yields a view of the class the panel checks it against (else it rebuilds the field on every refresh). */
@RunWith(RobolectricTestRunner::class)
class ViewFactoryTest {

    @Test
    fun createdViewsMatchTheirDeclaredClass() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val f = ViewFactory(LayoutInflater.from(act))
        for (type in intArrayOf(7, 16, 18, 19, 20, 22, 55, 64, 23, 1)) {
            val v = f.createView(act, type)
            val cls = f.getViewClass(type)
            assertTrue("type $type: ${v.javaClass.name} is no ${cls.name}", cls.isInstance(v))
        }
    }
}
