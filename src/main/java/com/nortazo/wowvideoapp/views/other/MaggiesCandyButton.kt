/*
 * A touchable ConstraintLayout card that inflates its own layout through MaggiesCandyBinding and
 * switches between two looks. Candy mode hides the title and shows the bonus text with the candy
 * picture, whose bottom margin is scaled. Book mode shows the title, the book text and the
 * learning picture with no bottom margin. The mode property records the look applied last. Each
 * touch-down plays a short bouncing scale-up, and setVisibility stops that animation.
 */
package com.nortazo.wowvideoapp.views.other

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.binding.MaggiesCandyBinding
import com.nortazo.wowvideoapp.scaling.ViewUtils

class MaggiesCandyButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    enum class Mode {
        CandyMode,
        BookMode
    }
    private val pressedScale = 0.95f
    val binding : MaggiesCandyBinding

    /**
     * Only showBookMode and showCandyMode change this after init. Init sets CandyMode without
     * calling showCandyMode, so until one of them runs the views keep what the inflated layout
     * defines.
     */
    var mode : Mode
        private set

    init {
        val inflater = LayoutInflater.from(context)
        binding = MaggiesCandyBinding.inflate(inflater, this, true)

        mode = Mode.CandyMode

        ViewUtils.scaleHierarchy(this)
    }

    fun showBookMode() {
        binding.mcTitle.visibility = View.VISIBLE
        binding.mcBonusTextView.setText(R.string.maggie_book_text_up)
        binding.mcPicture.setImageResource(R.drawable.maggie_learning)
        // The picture's params are edited and reassigned so the new bottom margin takes effect,
        // and the other three margins are kept as they are.
        var p = binding.mcPicture.layoutParams as LayoutParams
        p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, 0)
        binding.mcPicture.layoutParams = p
        mode = Mode.BookMode
    }

    fun showCandyMode() {
        binding.mcTitle.visibility = View.GONE
        binding.mcBonusTextView.setText(R.string.bonus)
        binding.mcPicture.setImageResource(R.drawable.maggies_candy)
        var p = binding.mcPicture.layoutParams as LayoutParams
        // The bottom margin is the dimension times ViewUtils.getScaleFactor, truncated: 12.0 with
        // a factor of 1.5 gives 18 px.
        p.setMargins(p.leftMargin,
                     p.topMargin,
                     p.rightMargin,
                     (resources.getDimension(R.dimen.maggiesCandyPicBottomMargin) *
                             ViewUtils.getScaleFactor(context)).toInt())
        binding.mcPicture.layoutParams = p
        mode = Mode.CandyMode
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // Only ACTION_DOWN starts the 500 ms animation from 0.95 to full size about the view's
        // center. Every event, null included, still goes to super so normal click handling
        // happens.
        if(event != null && event.action==MotionEvent.ACTION_DOWN){
            val scaleAnimation = ScaleAnimation(pressedScale, 1f, pressedScale, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimation.fillAfter = true
            scaleAnimation.interpolator = BounceInterpolator()
            scaleAnimation.duration = 500
            startAnimation(scaleAnimation)
        }

        invalidate()
        return super.onTouchEvent(event)
    }

    /**
     * Matching ignores case. Null or any unlisted name, such as "purple", falls through to the
     * semi-transparent grey background.
     */
    fun setBookColor(bookColor: String?) {
        setBackgroundResource(
            when {
                bookColor.equals("blue", true)                        -> R.drawable.rect_blue
                bookColor.equals("yellow", true)                      -> R.drawable.rect_yellow
                bookColor.equals("red", true)                         -> R.drawable.rect_red
                bookColor.equals("green", true)                       -> R.drawable.rect_green
                bookColor.equals("orange", true)                      -> R.drawable.rect_orange
                bookColor.equals("silver", true)                      -> R.drawable.rect_silver_gradient
                bookColor.equals("gold", true)                        -> R.drawable.rect_gold_gradient
                bookColor.equals("bronze", true)                      -> R.drawable.rect_bronze_gradient
                else -> R.drawable.semi_trans_grey_rect
            }
        )
    }

    override fun setVisibility(visibility: Int) {
        // Drops the fillAfter animation held from the last touch before the visibility changes.
        clearAnimation()
        super.setVisibility(visibility)
    }
}
