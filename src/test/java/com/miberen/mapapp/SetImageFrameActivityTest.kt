/*
 * Launches the image frame screen with an aspect_ratio extra of 2.0, then measures its frame at an
 * exact width of 400 px with no height limit; the expected 200 px height is 400 divided by 2.0.
 */
package com.miberen.mapapp

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The image frame screen sizes its frame by the aspect ratio its intent gives. */
@RunWith(RobolectricTestRunner::class)
class SetImageFrameActivityTest {

    @Test
    fun frameFollowsTheGivenAspectRatio() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SetImageFrameActivity::class.java).putExtra("aspect_ratio", 2.0)
        val act = Robolectric.buildActivity(SetImageFrameActivity::class.java, intent).setup().visible().get()
        val frame = act.findViewById<View>(R.id.img_frame_view)
        // An UNSPECIFIED height spec leaves the height to the frame's own ratio rule, not to a
        // parent.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertEquals(200, frame.measuredHeight)
    }
}
