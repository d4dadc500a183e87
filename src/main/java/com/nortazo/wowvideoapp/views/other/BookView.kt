/*
 * Renders one book tile: an icon with a demo overlay, a title held in three text views, and either
 * an availability date or an expired or demo label. The binding inflates the layout into this view
 * on first access, which happens in init through applyPaddingAndSizes, where each size and padding
 * is scaled by the ViewUtils scale factor. Callers set the title, icon and colour, then call
 * updateStatus, which picks the visible containers and title view for the given ViewStatus and
 * formats the subscription date with a pattern from resources.
 */
package com.nortazo.wowvideoapp.views.other

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.picasso.Picasso
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.binding.BookViewBinding
import com.nortazo.wowvideoapp.scaling.ViewUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

class BookView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Inflating with attachToRoot true adds the layout's views as children of this
     * ConstraintLayout, which applyPaddingAndSizes relies on when it casts their params to
     * ConstraintLayout.LayoutParams.
     */
    val binding by lazy {
        BookViewBinding.inflate(LayoutInflater.from(context),
            this,
            true)
    }

    enum class ViewStatus {
        Demo,
        Valid,
        Expired
    }

    /**
     * Each dimension is read from resources and multiplied by scale; scale is lazy too, so its
     * later declaration does not matter.
     */
    private val iconWidth: Int by lazy { (resources.getDimension(R.dimen.bookViewIconWidth) * scale).roundToInt() }
    private val iconMarginTop: Int by lazy { (resources.getDimension(R.dimen.bookViewIconMarginTop) * scale).roundToInt() }
    private val iconMarginHorizontal: Int by lazy { (resources.getDimension(R.dimen.bookViewIconMarginHorizontal) * scale).roundToInt() }
    private val iconMarginBottom: Int by lazy { (resources.getDimension(R.dimen.bookViewIconMarginBottom) * scale).roundToInt() }
    private val titlePaddingHorizontal: Int by lazy { (resources.getDimension(R.dimen.bookViewTitlePaddingHorizontal) * scale).roundToInt() }
    private val titlePaddingTop: Int by lazy { (resources.getDimension(R.dimen.bookViewTitlePaddingTop) * scale).roundToInt() }
    private val subDatePaddingHorizontal: Int by lazy { titlePaddingHorizontal }
    private val subDatePaddingBottom: Int by lazy { 0 }
    private val expiredDatePaddingHorizontal: Int by lazy { titlePaddingHorizontal }
    private val expiredDatePaddingBottom: Int by lazy { (resources.getDimension(R.dimen.bookViewExpiredPaddingBottom) * scale).roundToInt() }
    private val scale: Float by lazy { ViewUtils.getScaleFactor(context) }
    /**
     * Title width is 1.3 icon widths plus both horizontal margins, truncated; for example,
     * iconWidth 100 and margin 10 give 130 + 20 = 150.
     */
    private val calculatedWidth: Int by lazy { ((iconWidth * 1.3) + iconMarginHorizontal * 2).toInt() }

    init {
        applyPaddingAndSizes()
        isClickable = true
    }

    private fun formatAvailableUntil(subscriptionDate: Date): String? {
        val formattedDate = formatSubscriptionDate(subscriptionDate) ?: return null
        return "${resources.getString(R.string.books_available_until)} $formattedDate"
    }

    /**
     * Without a date the plain expired label is shown; with one, the formatted date follows it.
     */
    private fun formatExpiredText(subscriptionDate: Date?): String? {
        val formattedDate = subscriptionDate?.let { formatSubscriptionDate(it) }
        return if (formattedDate == null) {
            resources.getString(R.string.books_expired)
        } else {
            "${resources.getString(R.string.books_expired)} $formattedDate"
        }
    }

    private fun applyStatus(subscriptionDate: Date?,
        status: ViewStatus,) {
        // Selection is cleared first so only the Expired branch leaves this view selected; on a
        // ViewGroup the selected state is also dispatched to the children.
        isSelected = false
        when (status) {
            // Valid hides the overlay and the demo container and shows the subscription container
            // with its date line.
            ViewStatus.Valid -> {
                setIconVisible(false)
                binding.bookViewSubInfoContainer.visibility = View.VISIBLE
                binding.bookViewDemoInfoContainer.visibility = View.GONE
                bindSubscriptionDate(subscriptionDate)
            }

            // Demo shows the overlay and the centered title, and keeps the expired label INVISIBLE
            // so it still takes its space.
            ViewStatus.Demo -> {
                setIconVisible(true)
                binding.bookViewSubInfoContainer.visibility = View.GONE
                binding.bookViewDemoInfoContainer.visibility = View.VISIBLE
                binding.bookViewExpiredLabel.visibility = View.INVISIBLE
                binding.bookViewTitleTop.visibility = View.INVISIBLE
                binding.bookViewTitleCentered.visibility = View.VISIBLE
            }

            // Expired shows the overlay, the expired label with its date and the top title, and
            // marks this view selected.
            ViewStatus.Expired -> {
                setIconVisible(true)
                binding.bookViewSubInfoContainer.visibility = View.GONE
                binding.bookViewDemoInfoContainer.visibility = View.VISIBLE
                binding.bookViewExpiredLabel.visibility = View.VISIBLE
                binding.bookViewExpiredLabel.text = formatExpiredText(subscriptionDate)
                binding.bookViewExpiredLabel.isSelected = true
                isSelected = true
                binding.bookViewTitleTop.visibility = View.VISIBLE
                binding.bookViewTitleCentered.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Hides the date line when there is no date and shows it again when there is one.
     */
    private fun bindSubscriptionDate(subscriptionDate: Date?) {
        val formattedAvailableUntil = subscriptionDate?.let { formatAvailableUntil(it) }
        if (formattedAvailableUntil != null) {
            binding.bookViewSubscribedDate.text = formattedAvailableUntil
            binding.bookViewSubscribedDate.visibility = View.VISIBLE
        } else {
            binding.bookViewSubscribedDate.visibility = View.GONE
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatSubscriptionDate(subscriptionDate: Date): String {
        val formatString = resources.getString(R.string.books_subscription_date_format)
        // The pattern comes from string resources and no Locale is passed, so the default locale
        // applies; the lint warning for that is suppressed.
        val simpleDateFormat = SimpleDateFormat(formatString)
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return simpleDateFormat.format(subscriptionDate)
    }

    private fun applyPaddingAndSizes() {
        binding.bookViewIcon.layoutParams.width = iconWidth
        // The icon is kept square at iconWidth.
        binding.bookViewIcon.layoutParams.height = binding.bookViewIcon.layoutParams.width
        binding.bookViewIconDemoOverlay.layoutParams.width = binding.bookViewIcon.layoutParams.width
        // The overlay keeps its drawable's aspect ratio: a drawable 200 wide and 100 high gives
        // 0.5, so an overlay 150 wide is 75 high. The overlay therefore needs a drawable when init
        // runs.
        val ratio =
            binding.bookViewIconDemoOverlay.drawable.intrinsicHeight.toFloat() / binding.bookViewIconDemoOverlay.drawable.intrinsicWidth
        binding.bookViewIconDemoOverlay.layoutParams.height =
            (binding.bookViewIconDemoOverlay.layoutParams.width * ratio).toInt()
        // The params are edited in place; this runs from init, before the view has been laid out.
        var layoutParams = binding.bookViewIcon.layoutParams as LayoutParams
        layoutParams.setMargins(iconMarginHorizontal,
            iconMarginTop,
            iconMarginHorizontal,
            iconMarginBottom)
        // All three title views get calculatedWidth and the same horizontal padding, so they share
        // one width whichever of them applyStatus shows.
        binding.bookViewTitleTop.setPadding(titlePaddingHorizontal, titlePaddingTop, titlePaddingHorizontal, 0)
        layoutParams = binding.bookViewTitleTop.layoutParams as LayoutParams
        layoutParams.width = calculatedWidth
        binding.bookViewTitleCentered.setPadding(titlePaddingHorizontal, 0, titlePaddingHorizontal, 0)
        layoutParams = binding.bookViewTitleCentered.layoutParams as LayoutParams
        layoutParams.width = calculatedWidth
        binding.bookViewSubTitleTop.setPadding(titlePaddingHorizontal, titlePaddingTop, titlePaddingHorizontal, 0)
        layoutParams = binding.bookViewSubTitleTop.layoutParams as LayoutParams
        layoutParams.width = calculatedWidth
        binding.bookViewExpiredLabel.setPadding(expiredDatePaddingHorizontal,
            0,
            expiredDatePaddingHorizontal,
            expiredDatePaddingBottom)
        binding.bookViewSubscribedDate.setPadding(subDatePaddingHorizontal,
            0,
            subDatePaddingHorizontal,
            subDatePaddingBottom)
    }

    private fun setIconVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the overlay's space in the layout while it is hidden.
        binding.bookViewIconDemoOverlay.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun updateStatus(subscriptionDate: Date?,
        status: ViewStatus,) {
        applyStatus(subscriptionDate, status)
    }

    fun setBookColor(colour: String) {
        // Matching ignores case, so Gold and GOLD both pick the gold selector; any unmatched value
        // falls to the default selector.
        val style = when {
            colour.equals("blue", ignoreCase = true) -> R.drawable.book_item_selector_blue
            colour.equals("yellow", ignoreCase = true) -> R.drawable.book_item_selector_yellow
            colour.equals("red", ignoreCase = true) -> R.drawable.book_item_selector_red
            colour.equals("green", ignoreCase = true) -> R.drawable.book_item_selector_green
            colour.equals("orange", ignoreCase = true) -> R.drawable.book_item_selector_orange
            colour.equals("silver", ignoreCase = true) -> R.drawable.book_item_selector_silver
            colour.equals("gold", ignoreCase = true) -> R.drawable.book_item_selector_gold
            colour.equals("bronze", ignoreCase = true) -> R.drawable.book_item_selector_bronze
            else -> R.drawable.book_item_selector_default
        }
        binding.bookView.setBackgroundResource(style)
    }

    fun setBookIconUri(bookIconURI: String?) {
        // isValidUrl is false for null, so a missing URI also shows the placeholder; the cancel
        // stops an earlier Picasso load into this ImageView from replacing the placeholder later.
        if (!URLUtil.isValidUrl(bookIconURI)) {
            Picasso.get().cancelRequest(binding.bookViewIcon)
            binding.bookViewIcon.setImageResource(R.drawable.book_placeholder)
        } else {
            Picasso.get()
                .load(bookIconURI)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.book_placeholder)
                .into(binding.bookViewIcon)
        }
    }

    fun setBookTitle(bookTitle: String?) {
        // A null title falls back to the default resource string, and all three title views get it
        // because applyStatus decides which one is visible.
        val normalizedTitle = bookTitle ?: resources.getString(R.string.books_default_book_title)
        binding.bookViewTitleTop.text = normalizedTitle
        binding.bookViewTitleCentered.text = normalizedTitle
        binding.bookViewSubTitleTop.text = normalizedTitle
    }
}
