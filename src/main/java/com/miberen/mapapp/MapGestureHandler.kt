/*
 * Turns gestures into changes of the view's mapMatrix. Pan, pinch and rotate post-apply their
 * transforms right away and invalidate. pinchScale builds up the product of pinch factors from
 * onDown onward. A double tap either animates the matrix toward a scale corrected to a whole zoom
 * step, or rebuilds it at once. When that animation ends, ZoomAnimatorListener rebuilds the matrix
 * in the same way, adds zoomDelta to zoomLevel and clears isZooming. Writes to mapMatrix happen
 * inside a lock on it.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import app.geo.MathUtils
import app.geo.MatrixInterpolator
import gesture.GestureListener
import mathutil.FloatConverter

/**
 * Gesture handler for [ScreenTileMapView2].
 */
class MapGestureHandler(private val mapView: ScreenTileMapView2) : GestureListener {

    /**
     * Product of every onScale factor since the last onDown; for example, steps of 1.5 and 1.2
     * give 1.8.
     */
    private var pinchScale = 1f

    /**
     * Whole zoom levels the pending animation adds; ZoomAnimatorListener reads it when the
     * animation ends.
     */
    private var zoomDelta = 0

    private var targetZoom = 0

    /**
     * Chooses the animated double-tap branch; onDown and the animation's end copy it from
     * mapView.animationEnabled.
     */
    var animateOnRelease = false

    override fun onDown(): Boolean {

        // Resetting here limits pinchScale to the current gesture.
        pinchScale = 1f
        animateOnRelease = mapView.animationEnabled
        return true
    }

    override fun onUp() {

    }

    override fun onDoubleTap(focusX: Float, focusY: Float) {
        if (mapView.tiledMapLayer == null) {
            return
        }
        // The zoom animation sets isZooming and onAnimationEnd clears it, so this exits while that flag is
        // set.
        if (mapView.isZooming) {
            return
        }

        if (animateOnRelease) {
            mapView.mapMatrix.getValues(mapView.matrixValues)
            val matrixScaleFactor = FloatConverter.convert(pinchScale).toFloat()
            // zoomDelta is pinchScale, passed through FloatConverter, rounded by MathUtils.roundTo
            // with 0 places.
            zoomDelta = MathUtils.roundTo(matrixScaleFactor.toDouble(), 0).toInt()
            targetZoom = mapView.zoomLevel + zoomDelta
            // Clamps to the layer's range and recomputes zoomDelta; for example, zoomLevel 15 plus
            // 2 with a max of 16 gives targetZoom 16 and zoomDelta 1.
            if (targetZoom < mapView.tiledMapLayer!!.minZoomLevel) {
                targetZoom = mapView.tiledMapLayer!!.minZoomLevel
                zoomDelta = targetZoom - mapView.zoomLevel
            } else if (targetZoom > mapView.tiledMapLayer!!.maxZoomLevel) {
                targetZoom = mapView.tiledMapLayer!!.maxZoomLevel
                zoomDelta = targetZoom - mapView.zoomLevel
            }

            // scale correction for the animation target
            val scaleFactor = 1f / if (zoomDelta == 0) pinchScale else matrixScaleFactor - zoomDelta + 1f


            // tmpMatrix becomes mapMatrix scaled about the tap focus, which is the animation's end
            // state.
            mapView.tmpMatrix.reset()
            synchronized(mapView.tmpMatrix) {
                mapView.tmpMatrix.set(mapView.mapMatrix)
                mapView.tmpMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            }

            // Each update writes the interpolated values into matrixValues, then into mapMatrix.
            val matrixInterpolation = MatrixInterpolator(mapView.mapMatrix, mapView.tmpMatrix)
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.setDuration(350).interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(ZoomAnimatorListener(mapView, this))
            animator.addUpdateListener { animation ->
                //interpolate the matrices
                val animatedValue = animation.animatedValue as Float
                matrixInterpolation.interpolate(animatedValue, mapView.matrixValues)
                synchronized(mapView.mapMatrix) {
                    mapView.mapMatrix.setValues(mapView.matrixValues)
                }
                mapView.invalidate()
            }
            mapView.isZooming = true
            animator.start()
        } else {
            // reset the matrix to the current zoom level without animation
            mapView.screenToWorld(mapView.viewCenterX, mapView.viewCenterY, mapView.tmpMapCenter)
            // Without animation, the world point at the view center goes into tmpMapCenter first.
            // The matrix is then rebuilt from baseScale times overZoomFactor and mapRotation about
            // the view center.
            synchronized(mapView.mapMatrix) {
                val baseScale = mapView.baseScale * mapView.overZoomFactor

                mapView.mapMatrix.setScale(baseScale, baseScale, mapView.viewCenterX, mapView.viewCenterY)
                mapView.mapMatrix.postRotate(mapView.mapRotation, mapView.viewCenterX, mapView.viewCenterY)
            }
            mapView.mapCenter = mapView.tmpMapCenter
            mapView.invalidate()
        }
    }

    override fun onSingleTap(x: Float, y: Float) {
        // Forwarded only when a callback is set.
        mapView.callback?.onSingleTap(x, y)
    }

    override fun onFling(x: Float, y: Float) {
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float, distanceX: Float, distanceY: Float): Boolean {
        pinchScale *= scaleFactor

        synchronized(mapView.mapMatrix) {
            // The translation comes before the scale, so the scale pivots on the focus after the
            // move.
            mapView.mapMatrix.postTranslate(distanceX, distanceY)
            mapView.mapMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
        }

        mapView.invalidate()
        return true
    }

    override fun canScale() = true

    override fun onRotate(centerX: Float, centerY: Float, delta: Float): Boolean {
        // When rotation is disabled, this returns false and leaves the matrix alone.
        if (!mapView.rotationEnabled) return false

        synchronized(mapView.mapMatrix) {
            mapView.mapMatrix.postRotate(delta, centerX, centerY)
            // mapRotation is kept in step with the matrix because the double-tap resets apply it
            // again.
            mapView.setMapRotation(mapView.mapRotation + delta)
        }
        mapView.invalidate()
        // The callback receives the negated rotation.
        mapView.callback?.onRotationChanged(-mapView.mapRotation)
        return true
    }

    override fun onPan(dx: Float, dy: Float): Boolean {
        synchronized(mapView.mapMatrix) {
            mapView.mapMatrix.postTranslate(dx, dy)
        }
        mapView.invalidate()
        return true
    }

    class ZoomAnimatorListener(private val mapView: ScreenTileMapView2, private val handler: MapGestureHandler) : Animator.AnimatorListener {
        /**
         * Repeats the non-animated reset, then commits zoomDelta; for example, zoomLevel 15 with
         * zoomDelta 1 becomes 16.
         */
        override fun onAnimationEnd(animation: Animator) {
            mapView.screenToWorld(mapView.viewCenterX, mapView.viewCenterY, mapView.tmpMapCenter)
            synchronized(mapView.mapMatrix) {
                val baseScale = mapView.baseScale * mapView.overZoomFactor
                mapView.mapMatrix.setScale(baseScale, baseScale, mapView.viewCenterX, mapView.viewCenterY)
                mapView.mapMatrix.postRotate(mapView.mapRotation, mapView.viewCenterX, mapView.viewCenterY)
            }
            mapView.mapCenter = mapView.tmpMapCenter
            mapView.zoomLevel += handler.zoomDelta
            mapView.isZooming = false
            handler.animateOnRelease = mapView.animationEnabled
            mapView.invalidate()
            // The callback is called only when the level actually changed.
            if (handler.zoomDelta != 0 && mapView.callback != null) {
                mapView.callback!!.onZoomChanged(mapView.zoomLevel)
            }
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }
}
