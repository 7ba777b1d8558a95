/*
 * Activity that hosts a shape grid fragment and prepares its layout on creation.
 */
package com.miberen.mapapp;

import android.os.Bundle;

public final class ShapeGridViewFragmentActivity extends BaseFragmentActivity {

    @Override
    public FragmentProvider<GridFragment> createFragment() {
        // Each call builds a new fragment instance rather than reusing one.
        return new ShapeGridViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so layout preparation comes before the base class's creation
        // work.
        prepareLayout();
        super.onCreate(savedInstanceState);
    }

}
