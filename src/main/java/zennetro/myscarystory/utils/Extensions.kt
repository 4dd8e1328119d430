/*
 * View and Context extensions for visibility, fade and bounce animations, toasts, and temporarily
 * swapping a view for a progress spinner. The nullable-receiver helpers that set properties
 * through safe calls do nothing on null. The bounce animation and the spinner are kept in view
 * tags, R.id.ext_bounce and R.id.ext_progressbar. As a result, stopBounceAnimation and
 * hideProgressBar must be called on the same view that started them.
 */
package zennetro.myscarystory.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.ProgressBar
import android.widget.Toast
import zennetro.myscarystory.R

fun View.disable(){
    isEnabled = false
}

fun View.enable(){
    isEnabled = true
}

fun View?.hide(){
    this?.visibility = View.GONE
}

fun View?.show(){
    this?.visibility = View.VISIBLE
}

fun View?.showFadeAnimated(){
    this?.visibility = View.VISIBLE
    // The fade always starts from alpha 0, even if the view was already visible.
    val animation = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f)
    animation.duration = 300L
    animation.start()
}

fun View?.startBounceAnimation(){
    val scaleXAnim = ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.2f, 1f)
    // Both scales repeat forever, so the view pulses until stopBounceAnimation ends the set.
    scaleXAnim.repeatCount = ValueAnimator.INFINITE
    val scaleYAnim = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.2f, 1f)
    scaleYAnim.repeatCount = ValueAnimator.INFINITE
    val scaleAnimSet = AnimatorSet()
    scaleAnimSet.playTogether(scaleXAnim, scaleYAnim)
    scaleAnimSet.duration = 700
    scaleAnimSet.interpolator = BounceInterpolator()
    scaleAnimSet.start()
    this?.setTag(R.id.ext_bounce, scaleAnimSet)
}

fun View?.stopBounceAnimation(){
    (this?.getTag(R.id.ext_bounce) as? AnimatorSet)?.end()
}

fun Context?.toast(text: String){
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

fun Context?.toast(resId: Int){
    Toast.makeText(this, this?.getString(resId),
        Toast.LENGTH_LONG).show()
}

fun View.showProgressBar(){
    val progressBar = ProgressBar(context)
    // A copy of the view's params (with its margins), so the size set here applies to the spinner only.
    val progressLayout = (layoutParams as? ViewGroup.MarginLayoutParams)?.let { ViewGroup.MarginLayoutParams(it) }
        ?: layoutParams?.let { ViewGroup.LayoutParams(it) }
    // The spinner takes the view's last measured size, which is 0 if the view was never measured.
    progressLayout?.height = measuredHeight
    progressLayout?.width = measuredWidth
    progressBar.layoutParams = progressLayout
    val parent: ViewGroup? = parent as? ViewGroup
    var index: Int? = null
    setTag(R.id.ext_progressbar, progressBar)

    if (parent != null){
        index = parent.indexOfChild(this)
    }
    hide()

    // Inserting at the view's old index puts the spinner where the now-hidden view was, for
    // example at index 2 if the view was the third child.
    parent?.addView(progressBar, index ?: 0)
}

fun View.hideProgressBar(){
    // Returns without change if showProgressBar was never called on this view.
    val progressBar = getTag(R.id.ext_progressbar) as? View ?: return
    val parent = this.parent as ViewGroup
    parent.removeView(progressBar)
    show()
}

fun View.invisible(){
    visibility = View.INVISIBLE
}

fun Context?.getCategoryName(categoryId: Int): String{
    // categoryId indexes the categories array directly; a null context gives a single space.
    return this?.resources?.getStringArray(R.array.categories)?.get(categoryId) ?: " "
}

/**
 * Does nothing with its argument.
 */
fun log(data: Any){
    // Logging is disabled in this build
}
