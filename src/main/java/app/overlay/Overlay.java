package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;

import com.miberen.mapapp.AtlasMapView;

/**
 * Base of everything a map view draws on top of its tiles. The view keeps its overlays in two
 * lists (map overlays and view overlays) and draws each one per frame.
 */
public abstract class Overlay {

    /**
     * Where a draw call ends up.
     */
    public enum DrawTarget {
        MapView
    }

    private boolean enabled = true;

    private boolean visible = true;

    /**
     * Draws the overlay for the view's current centre, zoom and transform.
     *
     * @param matrix the view's transform, or null when the canvas already carries it.
     */
    public abstract void draw(Canvas canvas, AtlasMapView mapView, DrawTarget drawTarget, Matrix matrix);

    /**
     * Called by the map views each frame; a disabled or hidden overlay draws nothing.
     */
    public void draw(Canvas canvas, AtlasMapView mapView, Matrix matrix) {
        if (enabled && visible) {
            draw(canvas, mapView, DrawTarget.MapView, matrix);
        }
    }

    /**
     * Draws a small sample of the overlay's style (style preferences, lists).
     */
    public void drawPreview(Canvas canvas) {
    }

    /**
     * @return the title shown in the overlay list, or null for none.
     */
    public String getTitle(Context ctx) {
        return null;
    }

    public String getName(Context ctx) {
        return getTitle(ctx);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Same as {@link #isEnabled()}, for callers that read it as "enabled". */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return true if the overlay consumed the touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onSaveInstanceState(Bundle outState, String key) {
    }

    public void onRestoreInstanceState(Context ctx, Bundle savedInstanceState, String key) {
    }

    /**
     * Bundle key for a value of this overlay stored under {@code key}, e.g. "layer2.hidden".
     */
    public String childKey(String key, String sub) {
        return key + "." + sub;
    }

    /**
     * Frees what the overlay holds; it is not drawn again.
     */
    public void cleanup() {
    }

    public void recycle() {
        cleanup();
    }
}
