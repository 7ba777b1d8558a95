/*
 * Shows a SetImageFrameView and, when the launching intent carries "aspect_ratio", passes that
 * double to the view as a float; without the extra the view keeps its own setting.
 */
package com.miberen.mapapp

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.miberen.mapapp.ui.SetImageFrameView

class SetImageFrameActivity : AppCompatActivity() {

    private lateinit var imgFrameView: SetImageFrameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_set_image_frame)

        imgFrameView = findViewById(R.id.img_frame_view)

        intent?.let {
            if (it.hasExtra("aspect_ratio")) {
                // The 1.0 default is never used because hasExtra has already been checked.
                imgFrameView.setAspectRatio(it.getDoubleExtra("aspect_ratio", 1.0).toFloat())
            }
        }
    }

    companion object
}
