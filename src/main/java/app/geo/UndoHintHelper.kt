package app.geo

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

/**
 * Shows and hides views with a short animation: hints such as the undo button, the north-up
 * button and the toolbar fade in and out, panels expand and collapse. A view hidden here is GONE.
 */
object UndoHintHelper {

    /** Where a popup (datafield) panel sits next to the map. */
    enum class PopupPosition { Left, Top, Bottom }

    private const val DURATION = 300L

    private fun hideAfter(anim: Animation, v: View) {
        anim.duration = DURATION
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                v.visibility = View.GONE
            }
        })
        v.startAnimation(anim)
    }

    @JvmStatic
    fun fadeIn(v: View) {
        v.visibility = View.VISIBLE
        v.startAnimation(AlphaAnimation(0f, 1f).apply { duration = DURATION })
    }

    @JvmStatic
    fun fadeIn(ctx: Context?, v: View) = fadeIn(v)

    @JvmStatic
    fun fadeOut(v: View) = hideAfter(AlphaAnimation(1f, 0f), v)

    @JvmStatic
    fun fadeOut(ctx: Context?, v: View) = fadeOut(v)

    @JvmStatic
    fun show(v: View) = fadeIn(v)

    @JvmStatic
    fun show(ctx: Context?, v: View) = fadeIn(v)

    @JvmStatic
    fun hide(v: View?) {
        if (v != null && v.visibility != View.GONE) fadeOut(v)
    }

    @JvmStatic
    fun hide(ctx: Context?, v: View?) = hide(v)

    @JvmStatic
    fun showUndoHint(ctx: Context?, v: View) = fadeIn(v)

    @JvmStatic
    fun hideUndoHint(ctx: Context?, v: View) = hide(v)

    @JvmStatic
    fun showPopupHint(ctx: Context?, v: View) {
        v.visibility = View.VISIBLE
        v.startAnimation(ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f).apply { duration = DURATION })
    }

    /** Brings the view back into its place on screen. */
    @JvmStatic
    fun attach(ctx: Context?, v: View) = fadeIn(v)

    /**
     * Draws attention to [v]: a hidden view fades in, a shown one blinks twice.
     * @return whether an animation was started
     */
    @JvmStatic
    fun showHint(ctx: Context?, v: View?): Boolean {
        if (v == null) return false
        if (v.visibility != View.VISIBLE) {
            fadeIn(v)
        } else {
            v.startAnimation(AlphaAnimation(1f, 0.3f).apply {
                duration = DURATION / 2
                repeatMode = Animation.REVERSE
                repeatCount = 3
            })
        }
        return true
    }

    @JvmStatic
    fun hideHint(ctx: Context?, v: View?) = hide(v)

    /** Unfolds [v] from its top edge. */
    @JvmStatic
    fun expand(ctx: Context?, v: View) {
        v.visibility = View.VISIBLE
        v.startAnimation(ScaleAnimation(1f, 1f, 0f, 1f).apply { duration = DURATION })
    }

    /** Folds [v] up to its top edge, then hides it. */
    @JvmStatic
    fun collapse(ctx: Context?, v: View) = hideAfter(ScaleAnimation(1f, 1f, 1f, 0f), v)
}
