/*
 * A vertical scrolling strip of unit number buttons built from a UnitsTabItemProvider. Assigning
 * adapter rebuilds every button from the provider's count, labels, colors and availability. Each
 * click scrolls its button into view and then reports its position to the provider. selectedIndex
 * tracks one highlighted button, drawn 10% larger and rotated by -20 degrees. selectUnit and
 * clearSelection keep that highlight and the index in step.
 */
package com.nortazo.wowvideoapp.views.other

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.children
import androidx.appcompat.view.ContextThemeWrapper
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.binding.LearnUnitsScrollViewBinding
import com.nortazo.wowvideoapp.scaling.ViewUtils
import com.nortazo.wowvideoapp.views.buttons.BounceScaleOnClickButton

class UnitsTabView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

	/**
	 * -1 means no unit is highlighted.
	 */
	private var selectedIndex = -1
	val binding : LearnUnitsScrollViewBinding
	interface UnitsTabItemProvider {
		fun getItemCount() : Int
		fun onItemClick(unitAdapterPosition: Int)
		fun getItemLabel(unitAdapterPosition: Int) : String
		fun getItemColor(unitAdapterPosition: Int): Int
		fun isItemAvailable(unitAdapterPosition: Int): Boolean
	}

	var adapter : UnitsTabItemProvider? = null
		set(value) {
			// Every assignment, even of the same provider or of null, rebuilds all buttons.
			field = value
			populateUnits()
		}

	init {
		val inflater = LayoutInflater.from(context)
		binding = LearnUnitsScrollViewBinding.inflate(inflater, this, true)
	}

	private fun animateView(aView: View, aSelected: Boolean, aSmooth: Boolean) {
		aView.pivotX = aView.width * 0.5f		// scale and rotate from center
		aView.pivotY = aView.height * 0.5f
		val s = if (aSelected) 1.1f else 1.0f	// scale
		val r = if (aSelected) -20f else 0f	// rotation
		if(aSmooth){
			val scaleAnim =  ScaleAnimation(
				aView.scaleX, s,
				aView.scaleY, s
			)
			val rotateAnim = RotateAnimation(
			   aView.rotation, r
			)
			val animationSet = AnimationSet(false)
			animationSet.addAnimation(scaleAnim)
			animationSet.addAnimation(rotateAnim)
			animationSet.fillAfter = true
			aView.startAnimation(animationSet)
		}else{
			// Setting the properties directly keeps the highlight in place with no animation.
			aView.scaleX = s
			aView.scaleY = s
			aView.rotation = r
		}
	}

	/**
	 * For example, with scrollY 100, height 500, uv.bottom 650 and uv.height 80, the result is 650
	 * - 600 + 20 = 70. A view with top 80 gives 80 - 100 - 20 = -40. A view already inside the
	 * window gives 0.
	 */
	private fun computeScrollDelta(uv : View) : Int {
		return if( uv.bottom > (scrollY + height) ){ // bring the view into sight with a quarter of its height to spare
			uv.bottom - (scrollY + height) + (uv.height * 0.25).toInt()
		}else if( uv.top < scrollY ){
			uv.top - scrollY - (uv.height * 0.25).toInt()
		}else 0
	}

	private fun setUnitLocked(uv : View, locked : Boolean) {
		uv.apply {
			isEnabled = !locked
			if (locked) {
				val isLowDensity = ViewUtils.isLowDensity(context.applicationContext)
				// View.foreground exists only from API 23 (M), so older devices and low-density
				// screens get just the dimming and the disabled state.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLowDensity)
					foreground = resources.getDrawable(R.drawable.button_lock,null)
				alpha = 0.6f
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					foreground = null
				alpha = 1f
			}
		}
	}

	//
	//  populateUnits()
	//
	//  Create subviews for the units (buttons containing number labels).
	//
	private fun populateUnits() {
		// Old buttons are removed before the null check, so a null adapter leaves the strip empty.
		binding.learnUnitsContentLinearLayout.removeAllViews()
		val adapter = adapter ?: return
		val number = adapter.getItemCount()
		for (i in 0 until number) {
			val wrapper = ContextThemeWrapper(context, R.style.LearnUnitNumberButtonStyle)
			val uv = BounceScaleOnClickButton(wrapper, null, 0)
			uv.apply {
				text = adapter.getItemLabel(i)
				setBackgroundResource(adapter.getItemColor(i))
				setOnClickListener {
					smoothScrollBy(0, computeScrollDelta(uv))
					adapter.onItemClick(i)
				}
				setUnitLocked(this, !adapter.isItemAvailable(i))
			}
			binding.learnUnitsContentLinearLayout.addView(uv)
			val lp = uv.layoutParams as LinearLayout.LayoutParams
			val px = resources.getDimension(R.dimen.learnUnitNumberButtonSide).toInt()
			lp.width = px
			lp.height = px
			val mpx =
				resources.getDimension(R.dimen.learnUnitNumberButtonMargin)
					.toInt()
			// Every button gets a top margin but only the last one gets a bottom margin, so
			// neighbours are spaced by one margin rather than two.
			lp.setMargins(mpx, mpx, mpx, if(i == number-1){ mpx } else{ 0 } )
			uv.layoutParams = lp
		}
		// Sizes and margins above come from unscaled dimensions. ViewUtils.scaleHierarchy then
		// runs once over the whole container after all buttons are added.
		ViewUtils.scaleHierarchy(binding.learnUnitsContentLinearLayout)
	}

	//
	//	clearSelection()
	//
	//  When flag is set, deanimate all views, else only the currently selected view if any.
	//
	fun clearSelection(aForce : Boolean = true)
	{
		if (aForce) {
			binding.learnUnitsContentLinearLayout.children.forEach {
				animateView(it, false, false)
			}
		}
		else {
			// Without force, only the remembered child is reset, and only if it still exists after
			// a rebuild.
			if (selectedIndex != -1 && selectedIndex < binding.learnUnitsContentLinearLayout.childCount) {
				animateView(binding.learnUnitsContentLinearLayout.getChildAt(selectedIndex), false, false)
			}
		}
		selectedIndex = -1
	}


	//	selectUnit ( unitIndex )
	//
	//  Select the number subview for specified unit index, deselect any currently selected unit.
	//
	fun selectUnit( unitIndex: Int)
	{
		// An index past the last button clears every highlight. A negative index passes this
		// check, but getChildAt returns null, so the old highlight is cleared and nothing new is
		// drawn.
		if (unitIndex < binding.learnUnitsContentLinearLayout.childCount) {
			clearSelection(false)

			selectedIndex = unitIndex
			val unitView = binding.learnUnitsContentLinearLayout.getChildAt(unitIndex)
			unitView?.let { subView ->
				smoothScrollBy(0, computeScrollDelta(subView))
				Handler(Looper.getMainLooper())
				animateView(subView, true, false)
			}
		}
		else {
			clearSelection()
		}
	}

	companion object
}
