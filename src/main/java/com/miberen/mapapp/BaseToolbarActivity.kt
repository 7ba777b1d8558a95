package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base class for Activities whose ActionBar offers an 'up' navigation.
 */
abstract class BaseToolbarActivity(private val layoutResId: Int = -1) : AppCompatActivity() {

    /**
     * Initialize the ActionBar to:
     * <ul>
     *     <li>show the Activity title</li>
     *     <li>be clickable</li>
     *     <li>allow an 'up' navigation</li>
     * </ul>
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default of -1 skips setContentView, leaving the content view to the subclass.
        if (layoutResId != -1)
            setContentView(layoutResId)
        // With no support ActionBar this block is skipped and no up arrow is shown.
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Handles the home item via [navigateUp].
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is always consumed here, even when navigateUp is overridden to do nothing.
        return if (item.itemId == android.R.id.home) {
            navigateUp()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * By default this implementation will call finish().
     */
    protected open fun navigateUp() {
        finish()
    }
}
