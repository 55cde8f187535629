package dw.design.ModernArchitectureIdeas.helper

import android.view.View

object ViewAnimation {
    private const val DURATION = 200L

    fun showIn(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0f
        v.translationY = v.height.toFloat()
        v.animate().setDuration(DURATION).translationY(0f).alpha(1f).start()
    }

    // Slides the view down and hides it once the animation ends.
    fun showOut(v: View) {
        v.animate().setDuration(DURATION).translationY(v.height.toFloat()).alpha(0f)
            .withEndAction { v.visibility = View.GONE }.start()
    }

    // Turns the button to its open (rotate) or closed position and returns rotate.
    fun rotateFab(v: View, rotate: Boolean): Boolean {
        v.animate().setDuration(DURATION).rotation(if (rotate) 135f else 0f).start()
        return rotate
    }
}
