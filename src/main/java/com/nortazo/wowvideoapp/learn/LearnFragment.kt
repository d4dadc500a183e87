/*
 * Shows a book's units as a snapping vertical list of unit parts with a units tab strip and a
 * parts tab strip, and swaps to a two-column video grid when a part is opened. onContextReady
 * builds the repository, download provider and cache broadcast receiver, so it must run before
 * onDeferredReady. onDeferredReady either reloads the book (onBookReady, then loadRegularUnits,
 * then showBookContent) or watches the loaded book for changes. Opening a part runs startUnitPart,
 * which fetches videos, maps them through CacheHelper and fills the grid in onVideosLoaded. The
 * fields bonusMode, currentUnitIndex and savedVideoListFlag carry state between these steps, and
 * disposeCurrent is called before each new load.
 */
package com.nortazo.wowvideoapp.learn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.LinearSnapHelper
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.activities.MainActivity
import com.nortazo.wowvideoapp.adapters.PreCachingLinearLayoutManager
import com.nortazo.wowvideoapp.adapters.VideoListAdapter
import com.nortazo.wowvideoapp.adapters.UnitPartsAdapter
import com.nortazo.wowvideoapp.adapters.UnitPartsTabAdapter
import com.nortazo.wowvideoapp.adapters.UnitsTabAdapter
import com.nortazo.wowvideoapp.adapters.VideoInfoProvider
import com.nortazo.wowvideoapp.adapters.VideoItem
import com.nortazo.wowvideoapp.binding.LearnBinding
import com.nortazo.wowvideoapp.caching.Book
import com.nortazo.wowvideoapp.caching.CacheBroadcasts
import com.nortazo.wowvideoapp.caching.CacheHelper
import com.nortazo.wowvideoapp.data.SubscriptionChecker
import com.nortazo.wowvideoapp.data.UnitRepository
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel
import com.nortazo.wowvideoapp.storage.DownloadRepository
import com.nortazo.wowvideoapp.ui.DialogHelper
import com.nortazo.wowvideoapp.scaling.ViewUtils
import com.nortazo.wowvideoapp.views.other.MaggiesCandyButton
import com.nortazo.wowvideoapp.views.other.SteveMaggieLoadingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.LinkedHashMap
import kotlin.math.max

/**
 * Implements HeightProvider so UnitPartsAdapter sizes its cells through getCellHeight, which
 * matches them to the selection button.
 */
class LearnFragment : BaseFragment(), UnitPartsAdapter.HeightProvider {

    /**
     * Set in onCreateView; reading binding while this is null throws a NullPointerException
     * through the !! below.
     */
    private var _binding: LearnBinding? = null
    private val binding get() = _binding!!

    /**
     * Host callbacks stored by the public setters; each setter replaces any earlier listener of
     * its kind.
     */
    private var bookListener: ((book: Book) -> Unit)? = null
    private var sectionTitleListener: ((String) -> Unit)? = null
    private var bookChangeListener: ((book: Book, change: Boolean) -> Unit)? = null

    private lateinit var dataModel: UnitRepository
    private lateinit var videoDownloader: VideoInfoProvider
    private lateinit var cacheStateBroadcastReceiver: BroadcastReceiver

    /**
     * Chooses which repository lists getUnitNumberAt, findUnitForPart and showUnitPart read.
     * loadBonusUnits sets it to true and loadRegularUnits sets it to false.
     */
    private var bonusMode: Boolean = false
    /**
     * Adapter position of the unit part snapped in the unit list. A tap on the part at this
     * position opens it, while a tap on any other part scrolls to it.
     */
    private var currentUnitIndex: Int = 0
    /**
     * Last isDownloadAllowed value read from a grid adapter. It is passed to the next
     * VideoListAdapter, so the setting survives when the adapter is detached or swapped.
     */
    private var savedVideoListFlag: Boolean = false

    /**
     * Insertion-ordered cache that clearViews empties when the view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * With a unit number, formats the bonus-unit string with the book title and the unit number;
     * without one, formats the main bonus string with the title only. A null book yields an empty
     * name.
     */
    private fun updateBonusSectionTitle(book: Book?, unitNumber: Int?) {
        val name = book?.bookTitle ?: ""
        val title = if (unitNumber != null) {
            String.format(resources.getString(R.string.learn_section_title_bonus_unit), name, unitNumber)
        } else {
            String.format(resources.getString(R.string.learn_section_title_main_bonus), name)
        }
        sectionTitleListener?.invoke(title)
    }

    /**
     * Both numbers must be non-null to pick the unit string, but only the unit number is formatted
     * into it; the part number acts only as a gate.
     */
    private fun updateSkipSectionTitle(book: Book?, unitNumber: Int?, partNumber: Int?) {
        val name = book?.bookTitle ?: ""
        val title = if (unitNumber != null && partNumber != null) {
            String.format(resources.getString(R.string.learn_section_skip_part_number_title_unit), name, unitNumber)
        } else {
            String.format(resources.getString(R.string.learn_section_title_main), name)
        }
        sectionTitleListener?.invoke(title)
    }

    /**
     * Calls that pass only a book get the main title of the regular or bonus section.
     */
    private fun updateSectionTitle(book: Book?, isBonus: Boolean = false, unitNumber: Int? = null, partNumber: Int? = null) {
        if (isBonus) updateBonusSectionTitle(book, unitNumber) else updateSkipSectionTitle(book, unitNumber, partNumber)
    }

    /**
     * Subscribes to the non-deferred cached book and forwards each emission together with the
     * update flag. Errors are dropped, and a null source subscribes to nothing.
     */
    private fun observeBookSelection(update: Boolean) {
        val bookSelectionHandler = dataModel.getCachedBook(false)
        val displayDisposable = bookSelectionHandler
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ bookChangeListener?.invoke(it, update) }, {})
        displayDisposable?.let { addDisposable(it) }
    }

    /**
     * Saves the download flag before removing the grid adapter so the next adapter starts with the
     * same setting. The cast assumes the grid only ever holds a VideoListAdapter.
     */
    private fun detachVideoAdapter() {
        if (binding.videosGridViewLearn.adapter != null) {
            val attachedAdapter = binding.videosGridViewLearn.adapter as VideoListAdapter
            savedVideoListFlag = attachedAdapter.isDownloadAllowed()
            binding.videosGridViewLearn.adapter = null
        }
    }

    /**
     * Hides every content view and disposes pending loads, so a late result from the other mode
     * cannot draw over the new one. In CandyMode, which showLoading sets while regular units show,
     * a press switches to book mode and loads bonus units; otherwise it goes back to regular
     * units.
     */
    private fun setupToggleButton() {
        binding.learnMaggiesCandyButton.setOnClickListener {
            binding.loadingViewLearn.visibility = View.INVISIBLE
            binding.retryView.root.visibility = View.INVISIBLE
            binding.unitTableContentView.visibility = View.INVISIBLE
            binding.learnUnitsTabView.visibility = View.INVISIBLE
            binding.learnUnitPartsTabView.visibility = View.INVISIBLE
            binding.unitButtonBackLearn.visibility = View.INVISIBLE
            disposeCurrent()
            if (binding.learnMaggiesCandyButton.mode == MaggiesCandyButton.Mode.CandyMode) {
                binding.learnMaggiesCandyButton.showBookMode()
                loadBonusUnits(dataModel.loadedBook)
            } else {
                binding.learnMaggiesCandyButton.showCandyMode()
                loadRegularUnits(dataModel.loadedBook)
            }
        }
    }

    private fun setupUnitList() {
        val context = binding.unitListView.context
        // The prefetch extent is twice the second value returned by getScreenSize; for example,
        // 1920 gives 3840.
        val viewportHeight = ViewUtils.getScreenSize(binding.unitListView.context)[1] * 2
        val layoutManager = PreCachingLinearLayoutManager(context, viewportHeight)
        binding.unitListView.layoutManager = layoutManager

        // The snap helper makes scrolling settle with one part centred, and the scroll listener
        // below reads which part that is.
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(binding.unitListView)

        binding.unitListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs only after scrolling stops. snapView!! throws if no child is laid out. The
                // unit number is one-based and the units tab is zero-based, so unit 3 selects tab
                // 2. A null unit number makes the !! throw, and the catch clears the units tab
                // selection.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.findSnapView(layoutManager)
                    currentUnitIndex = layoutManager.getPosition(snapView!!)
                    try {
                        val idx = dataModel.getUnitNumberAt(currentUnitIndex, bonusMode)!!
                        binding.learnUnitsTabView.selectUnit(idx - 1)
                        binding.learnUnitPartsTabView.selectUnit(currentUnitIndex)
                    } catch (e: NullPointerException) {
                        binding.learnUnitsTabView.clearSelection(true)
                    }
                }
            }
        })
    }

    /**
     * Top and bottom padding is half the content height minus half the button height, so the first
     * and last parts can centre over the selection button. For example, content 800 and button 120
     * give 340 px. It is called from the one-shot layout listener once both heights are known.
     */
    private fun centerUnitListPadding() {
        val centeredPadding =
            binding.unitTableContentView.height / 2 - binding.unitTableSelectionButton.height / 2
        binding.unitListView.setPadding(0, centeredPadding, 0, centeredPadding)
    }

    /**
     * Empty units, empty parts or a detached fragment all lead to the no-content state with every
     * control hidden. Otherwise the method attaches the list adapter and both tab adapters, then
     * selects the first available unit and part.
     */
    private fun showBookContent(book: Book?, units: List<WOWApiModel.Unit>, unitParts: List<WOWApiModel.UnitPart>) {
        if (units.isEmpty() || unitParts.isEmpty() || context == null) {
            binding.learnUnitsTabView.visibility = View.INVISIBLE
            binding.learnUnitPartsTabView.visibility = View.INVISIBLE
            binding.unitButtonBackLearn.visibility = View.INVISIBLE
            binding.unitTableContentView.visibility = View.INVISIBLE
            binding.unitTableSelectionButton.visibility = View.INVISIBLE
            binding.learnMaggiesCandyButton.visibility = View.INVISIBLE
            binding.loadingViewLearn.visibility = View.INVISIBLE
            binding.noContentView.root.visibility = View.VISIBLE
            binding.noContentView.noContentLabel.text = resources.getString(R.string.no_units_label_text)
            return
        }

        // indexOfFirst gives -1 when nothing is available, and max clamps that to 0. Availability
        // [false, true] gives 1, and all false gives 0.
        val firstAvailableUnit = max(0, units.indexOfFirst { it.Available })
        val firstAvailablePart = max(0, unitParts.indexOfFirst { it.Available })

        // A null part is ignored. A tap on the centred part opens it; a tap on any other part
        // smooth-scrolls there, and the scroll listener then updates currentUnitIndex once the
        // list is idle.
        binding.unitListView.adapter = UnitPartsAdapter(book, unitParts, this, { unitIndex, part ->
            if (part != null) {
                if (currentUnitIndex == unitIndex) {
                    startUnitPart(part)
                } else {
                    binding.unitListView.smoothScrollToPosition(unitIndex)
                }
            }
        }, activity)

        setupUnitsTab(units, unitParts)
        setupPartsTab(unitParts)

        // Posted to the main looper, so it runs after the current message, once the new adapters
        // are attached. The units tab uses the unit index, while the parts tab and the list use
        // the part index.
        Handler(Looper.getMainLooper()).post {
            binding.learnUnitsTabView.selectUnit(firstAvailableUnit)
            binding.learnUnitPartsTabView.selectUnit(firstAvailablePart)
            binding.unitListView.scrollToPosition(firstAvailablePart)
            currentUnitIndex = firstAvailablePart
        }

        // Without unit or part numbers this shows the main title for the current mode.
        updateSectionTitle(book, bonusMode)

        // The parts tab stays hidden in the unit list view; startUnitPart shows it when a part
        // opens.
        binding.learnUnitsTabView.visibility = View.VISIBLE
        binding.learnUnitPartsTabView.visibility = View.INVISIBLE
        binding.unitButtonBackLearn.visibility = View.INVISIBLE
        binding.unitTableContentView.visibility = View.VISIBLE
        binding.unitTableSelectionButton.visibility = View.VISIBLE
        binding.learnMaggiesCandyButton.visibility = View.VISIBLE
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.noContentView.root.visibility = View.INVISIBLE
    }

    /**
     * Resets the toggle to CandyMode, so the next press loads bonus units. detachVideoAdapter
     * saves the download flag before the grid is cleared.
     */
    private fun showLoading() {
        binding.loadingViewLearn.visibility = View.VISIBLE
        binding.learnMaggiesCandyButton.visibility = View.INVISIBLE
        binding.learnMaggiesCandyButton.showCandyMode()
        binding.unitTableContentView.visibility = View.INVISIBLE
        binding.learnUnitsTabView.visibility = View.INVISIBLE
        binding.learnUnitPartsTabView.visibility = View.INVISIBLE
        binding.videosGridViewLearn.visibility = View.INVISIBLE
        binding.noContentView.root.visibility = View.INVISIBLE
        binding.unitButtonBackLearn.visibility = View.INVISIBLE
        binding.retryView.root.visibility = View.INVISIBLE

        detachVideoAdapter()
    }

    fun setBookListener(listener: (book: Book) -> Unit) {
        bookListener = listener
    }

    fun setBookChangeListener(listener: (book: Book, change: Boolean) -> Unit) {
        bookChangeListener = listener
    }

    fun setSectionTitleListener(listener: (String) -> Unit) {
        sectionTitleListener = listener
    }

    /**
     * Goes back from the video grid to the unit list through reloadCurrentBook.
     */
    private fun setupSectionButton() {
        binding.unitButtonBackLearn.setOnClickListener {
            reloadCurrentBook()
        }
    }

    /**
     * A null book only hides the retry view and starts the loading view. bonusMode is set before
     * the previous work is disposed. Parts are fetched on the io scheduler, and the units are then
     * read with blockingFirst, which waits on the main thread for their first emission.
     */
    private fun loadBonusUnits(book: Book?) {
        binding.retryView.root.visibility = View.INVISIBLE
        SteveMaggieLoadingView.setVisibilityDelayedDefault(binding.loadingViewLearn, 0, 0, 2, null)
        if (book != null) {
            bonusMode = true
            disposeCurrent()
            val fetchDisposable = dataModel
                .getBonusUnitParts(book.bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unitParts ->
                    binding.loadingViewLearn.visibility = View.INVISIBLE
                    val units = dataModel.getBonusUnits(book.bookId).blockingFirst()
                    showBookContent(book, units, unitParts)
                }, { error ->
                    if (activity != null) {
                        // handleHttpError returning true means the activity dealt with the error.
                        // Otherwise the dialog gets two callbacks: one reruns this load, and the
                        // other shows the retry view.
                        if (!(activity as MainActivity).handleHttpError(error)) {
                            binding.loadingViewLearn.visibility = View.INVISIBLE
                            DialogHelper.showFetchError(
                                activity as AppCompatActivity, { loadBonusUnits(book) }, { showBonusRetry(book) }
                            )
                        }
                    }
                })
            addDisposable(fetchDisposable)
        }
    }

    /**
     * Inside with, this is the book, so the retry button reloads that same book's bonus units.
     */
    private fun showBonusRetry(book: Book) = with(book) {
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.retryView.root.visibility = View.VISIBLE
        binding.retryView.retryButton.setOnClickListener {
            loadBonusUnits(this)
        }
    }

    /**
     * scrollToPosition jumps without scrolling, so the idle scroll callback may not fire. The tap
     * handler therefore sets currentUnitIndex and the units tab itself, using the same one-based
     * to zero-based shift and null handling as the scroll listener, then opens the part at once.
     */
    private fun setupPartsTab(unitParts: List<WOWApiModel.UnitPart>) {
        binding.learnUnitPartsTabView.adapter = UnitPartsTabAdapter(
            requireContext(), unitParts, dataModel.loadedBook?.colour,
            { index, part ->
                binding.learnUnitPartsTabView.selectUnit(index)
                binding.unitListView.scrollToPosition(index)
                currentUnitIndex = index
                try {
                    val idx = dataModel.getUnitNumberAt(index, bonusMode)!!
                    binding.learnUnitsTabView.selectUnit(idx - 1)
                } catch (e: NullPointerException) {
                    binding.learnUnitsTabView.clearSelection(true)
                }
                startUnitPart(part)
            })
    }

    /**
     * Maps the tapped unit's number to its first part in unitParts and scrolls the list there. If
     * the video grid is showing, it also leaves the grid and opens that part in the current mode.
     */
    private fun setupUnitsTab(units: List<WOWApiModel.Unit>, unitParts: List<WOWApiModel.UnitPart>) {
        binding.learnUnitsTabView.adapter = UnitsTabAdapter(
            units, dataModel.loadedBook?.colour,
            { _, unit ->
                val unitIndex = dataModel.indexOfUnitNumber(unitParts, unit.UnitNumber)
                // indexOfUnitNumber may return null, which throws here; a -1 result is clamped
                // to 0.
                val partIndex = max(unitIndex!!, 0)
                binding.unitListView.smoothScrollToPosition(partIndex)

                if (isVideoListVisible()) {
                    detachVideoAdapter()
                    binding.videosGridViewLearn.visibility = View.INVISIBLE
                    showUnitPart(partIndex, bonusMode)
                }
            })
    }

    /**
     * Two columns with a fixed size. Turning off change animations makes refreshVideo and
     * notifyDataSetChanged redraw items in place without a cross-fade. The cast assumes the
     * default item animator is a SimpleItemAnimator.
     */
    private fun setupVideoGrid() {
        val gridLayoutManager = GridLayoutManager(activity, 2)
        binding.videosGridViewLearn.layoutManager = gridLayoutManager
        binding.videosGridViewLearn.setHasFixedSize(true)

        val animator = binding.videosGridViewLearn.itemAnimator as SimpleItemAnimator
        animator.setSupportsChangeAnimations(false)
    }

    /**
     * Same flow as loadBonusUnits with bonusMode false. The loading view stays visible until
     * showBookContent or showRegularRetry hides it.
     */
    private fun loadRegularUnits(book: Book?) {
        binding.retryView.root.visibility = View.INVISIBLE
        SteveMaggieLoadingView.setVisibilityDelayedDefault(binding.loadingViewLearn, 0, 0, 2, null)
        if (book != null) {
            bonusMode = false
            disposeCurrent()
            val fetchDisposable = dataModel
                .getBookUnitParts(book.bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unitParts ->
                    val units = dataModel.getBookUnits(book.bookId).blockingFirst()
                    showBookContent(book, units, unitParts)
                }, { error ->
                    if (activity != null) {
                        if (!(activity as MainActivity).handleHttpError(error)) {
                            DialogHelper.showFetchError(
                                activity as AppCompatActivity,
                                { loadRegularUnits(book) },
                                { showRegularRetry(book) }
                            )
                        }
                    }
                })
            addDisposable(fetchDisposable)
        }
    }

    private fun showRegularRetry(book: Book) {
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.retryView.root.visibility = View.VISIBLE
        binding.retryView.retryButton.setOnClickListener {
            loadRegularUnits(book)
        }
    }

    /**
     * Does nothing when the list is null or the index is not below its size, for example index 5
     * in a list of 5.
     */
    private fun showUnitPart(index: Int, isBonus: Boolean) {
        val list = if (isBonus) dataModel.loadedBonusUnitParts else dataModel.loadedBookUnitParts
        if (list != null && list.size > index) {
            startUnitPart(list[index])
        }
    }

    /**
     * Disposes earlier work, hides the unit list and starts the loading view. Videos load only
     * when the part's unit is found in the current mode's data. The mapping runs on the io
     * scheduler, so the CacheHelper sync happens off the main thread.
     */
    private fun startUnitPart(part: WOWApiModel.UnitPart) {
        disposeCurrent()
        binding.unitTableContentView.visibility = View.INVISIBLE
        binding.videosGridViewLearn.visibility = View.INVISIBLE
        binding.learnMaggiesCandyButton.visibility = View.INVISIBLE
        binding.noContentView.root.visibility = View.INVISIBLE
        SteveMaggieLoadingView.setVisibilityDelayedDefault(binding.loadingViewLearn, 0, 0, 2, null)
        binding.retryView.root.visibility = View.INVISIBLE

        if (dataModel.findUnitForPart(part, bonusMode) != null) {
            dataModel
                .getPartVideos(part)
                .subscribeOn(Schedulers.io())
                .map { videos -> videos.mapVideos() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ videos -> onVideosLoaded(part, videos) }, { error -> onVideosLoadError(part, error) })
                .let { addDisposable(it) }

            binding.unitButtonBackLearn.visibility = View.VISIBLE
            binding.learnUnitsTabView.visibility = View.INVISIBLE
            binding.learnUnitPartsTabView.visibility = View.VISIBLE
            // With both numbers set, this shows the unit-specific title.
            updateSectionTitle(dataModel.loadedBook, bonusMode, part.UnitNumber, part.PartNumber)
        }
    }

    /**
     * Turns API videos into VideoItems through CacheHelper.syncVideos. It runs inside map on the
     * io scheduler.
     */
    private fun List<WOWApiModel.Video>.mapVideos(): List<VideoItem> = CacheHelper(activity).syncVideos(this)

    /**
     * With no loaded book, the subscription flag defaults to true. The download flag is read from
     * the old adapter before swapAdapter replaces it and recycles its views.
     */
    private fun onVideosLoaded(part: WOWApiModel.UnitPart, videos: List<VideoItem>) {
        binding.loadingViewLearn.visibility = View.INVISIBLE

        val bookSubscribedFlag =
            dataModel.loadedBook?.let { book -> SubscriptionChecker.INSTANCE.isBookActive(book, requireContext()) } ?: true

        if (binding.videosGridViewLearn.adapter != null) {
            val attachedAdapter = binding.videosGridViewLearn.adapter as VideoListAdapter
            savedVideoListFlag = attachedAdapter.isDownloadAllowed()
        }

        val theme = dataModel.loadedBook?.bookTitle
        val adapter = VideoListAdapter(this@LearnFragment, theme, false, videos, videoDownloader, bookSubscribedFlag, savedVideoListFlag)
        binding.videosGridViewLearn.swapAdapter(adapter, true)

        if (videos.isEmpty()) {
            binding.noContentView.root.visibility = View.VISIBLE
            binding.noContentView.noContentLabel.text = resources.getString(R.string.no_videos_label_text)
        } else {
            binding.videosGridViewLearn.visibility = View.VISIBLE
        }

        // Scrolls to the first video whose part number matches, or to 0 when there is none. Part
        // numbers [1, 1, 2, 2] and part 2 give index 2.
        val targetIndex = videos.indexOfFirst { it.getUnitPartNumber() == part.PartNumber }
        binding.videosGridViewLearn.scrollToPosition(max(0, targetIndex))
    }

    /**
     * The dialog's retry reruns startUnitPart for the same part; the other option shows the retry
     * view.
     */
    private fun onVideosLoadError(part: WOWApiModel.UnitPart, error: Throwable) {
        if (activity != null) {
            if (!(activity as MainActivity).handleHttpError(error)) {
                DialogHelper.showFetchError(activity as AppCompatActivity, { startUnitPart(part) }, { showPartRetry(part) })
            }
        }
    }

    private fun showPartRetry(part: WOWApiModel.UnitPart) {
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.retryView.root.visibility = View.VISIBLE
        binding.retryView.retryButton.setOnClickListener {
            startUnitPart(part)
        }
    }

    /**
     * Returns from the video grid to the unit list using the unit adapter already attached,
     * without fetching anything again.
     */
    private fun reloadCurrentBook() {
        disposeCurrent()
        binding.retryView.root.visibility = View.INVISIBLE
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.learnMaggiesCandyButton.visibility = View.VISIBLE
        binding.unitTableContentView.visibility = View.VISIBLE
        binding.videosGridViewLearn.visibility = View.INVISIBLE

        detachVideoAdapter()

        binding.noContentView.root.visibility = View.INVISIBLE
        binding.unitButtonBackLearn.visibility = View.INVISIBLE
        binding.learnUnitPartsTabView.visibility = View.INVISIBLE
        binding.learnUnitsTabView.visibility = View.VISIBLE
        updateSectionTitle(dataModel.loadedBook, bonusMode)
    }

    /**
     * When a cache-change broadcast names a video, only that item is refreshed, and only if a grid
     * adapter is attached.
     */
    private fun createCacheStateReceiver() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (binding.videosGridViewLearn.adapter != null) {
                val videoId = CacheBroadcasts.INSTANCE.getChangedVideoId(intent)
                val videoList = binding.videosGridViewLearn.adapter as VideoListAdapter
                videoList.refreshVideo(videoId)
            }
        }
    }

    /**
     * Applies an early book emission to the title and toggle colour only, before the full load
     * finishes.
     */
    private fun onBookAdjusted(book: Book) {
        updateSectionTitle(book)
        binding.learnMaggiesCandyButton.setBookColor(book.colour)
    }

    /**
     * The download repository also serves as the VideoInfoProvider. When it reports ready, the
     * grid is redrawn so download states show.
     */
    private fun initVideoDownloader(): VideoInfoProvider {
        val downloadRepository = DownloadRepository.getInstance(activity)
        val downloadedDisposable = downloadRepository.whenReady()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
                val videoList = binding.videosGridViewLearn.adapter
                videoList?.notifyDataSetChanged()
            }, {
                // initialization errors are ignored
            })
        addDisposable(downloadedDisposable, false)

        return downloadRepository
    }

    /**
     * Order: title and colour first, then both listeners with the change flag false, then the
     * regular units.
     */
    private fun onBookReady(book: Book) {
        updateSectionTitle(book)
        binding.learnMaggiesCandyButton.setBookColor(book.colour)
        bookChangeListener?.invoke(book, false)
        bookListener?.invoke(book)
        loadRegularUnits(book)
    }

    /**
     * The dialog's retry clears the repository and reruns onDeferredReady; the other option shows
     * the retry view. The retry button does the same reload but also shows the loading view first.
     */
    private fun onBookLoadError(context: Context, error: Throwable) {
        if (activity == null) {
            return
        }
        val mainActivity = activity as MainActivity
        if (mainActivity.handleHttpError(error)) {
            return
        }

        DialogHelper.showFetchError(
            activity as AppCompatActivity,
            { refreshBook(context) },
            { showErrorState() }
        )
        binding.retryView.retryButton.setOnClickListener {
            onErrorRetryClick(context)
        }
    }

    /**
     * Clears the repository state before running the load flow again.
     */
    private fun refreshBook(context: Context) {
        dataModel.clear()
        onDeferredReady(context)
    }

    /**
     * Grid visibility serves as the flag that a part's videos are open.
     */
    private fun isVideoListVisible() = binding.videosGridViewLearn.visibility == View.VISIBLE

    private fun showErrorState() {
        binding.loadingViewLearn.visibility = View.INVISIBLE
        binding.retryView.root.visibility = View.VISIBLE
    }

    private fun onErrorRetryClick(context: Context) {
        binding.retryView.root.visibility = View.INVISIBLE
        binding.loadingViewLearn.visibility = View.VISIBLE
        dataModel.clear()
        onDeferredReady(context)
    }

    /**
     * Only a book flagged as changed triggers a reload and bookListener. bookChangeListener always
     * receives false.
     */
    private fun onBookPairReceived(context: Context, pair: Pair<Book, Boolean>) {
        val book = pair.first
        val isChanged = pair.second
        if (isChanged) {
            dataModel.clear()
            onDeferredReady(context)
            bookListener?.invoke(book)
        }
        bookChangeListener?.invoke(book, false)
    }

    /**
     * Every cell matches the selection button height whatever the index, so the centring padding
     * lines up with each cell.
     */
    override fun getCellHeight(index: Int): Int = binding.unitTableSelectionButton.height

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onPageReady() {
        dataModel.clear()
    }

    /**
     * Reacts only to request code 10. It refreshes download states and then scrolls to the
     * played-video index from the extra, which defaults to 0 when missing, only if that index lies
     * within the adapter's items.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != 10 || binding.videosGridViewLearn == null) return
        val videoAdapter = binding.videosGridViewLearn.adapter as VideoListAdapter?
        if (videoAdapter == null) return
        videoAdapter.refreshDownloadedVideos()
        val lastPlayed = data?.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", 0)
        if (lastPlayed != null && lastPlayed in 0 until videoAdapter.itemCount) {
            binding.videosGridViewLearn.scrollToPosition(lastPlayed)
        }
    }

    /**
     * Inflates the layout and scales the whole view hierarchy before it is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View? {
        _binding = LearnBinding.inflate(inflater, container, false)
        val rootView = binding.root
        ViewUtils.scaleHierarchy(rootView)
        return rootView
    }

    /**
     * Releases the grid adapter and unregisters the receiver that onContextReady registered, both
     * before the superclass teardown.
     */
    override fun onDestroy() {
        if (binding.videosGridViewLearn.adapter != null) {
            val videoAdapter = binding.videosGridViewLearn.adapter as VideoListAdapter
            videoAdapter.release()
        }

        CacheBroadcasts.INSTANCE.unregister(cacheStateBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * Empties viewCache once the view hierarchy is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Sets up layout managers and click handlers, and hides the content until a book loads. The
     * layout listener runs once: after heights are known, it centres the padding and rebinds the
     * list so cells take their heights from getCellHeight, then removes itself.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupVideoGrid()
        setupSectionButton()
        setupUnitList()

        binding.unitTableContentView.visibility = View.INVISIBLE
        binding.learnUnitsTabView.visibility = View.INVISIBLE
        binding.learnUnitPartsTabView.visibility = View.INVISIBLE
        binding.unitTableSelectionButton.visibility = View.INVISIBLE
        binding.learnMaggiesCandyButton.visibility = View.INVISIBLE

        setupToggleButton()

        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                centerUnitListPadding()
                binding.unitListView.adapter?.notifyDataSetChanged()
                binding.unitListView.requestFocusFromTouch()
                binding.unitTableSelectionButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        binding.unitTableSelectionButton.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Must run before onDeferredReady, because dataModel and videoDownloader are lateinit; reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    override fun onContextReady(context: Context) {
        super.onContextReady(context)
        dataModel = UnitRepository(activity as AppCompatActivity)
        videoDownloader = initVideoDownloader()

        cacheStateBroadcastReceiver = createCacheStateReceiver()
        CacheBroadcasts.INSTANCE.registerForUpdates(cacheStateBroadcastReceiver)
    }

    /**
     * Applies download settings to any attached grid adapter. When the repository needs a refresh,
     * a full reload runs; otherwise the current book is watched for selection and change events.
     */
    override fun onDeferredReady(context: Context) {
        if (binding.videosGridViewLearn.adapter != null) {
            val videoAdapter = binding.videosGridViewLearn.adapter as VideoListAdapter
            videoAdapter.updateDownloadSettings()
        }
        if (dataModel.needsRefresh()) {
            disposeCurrent()
            showLoading()
            dataModel.clear()
            // The non-deferred source gives the early title and colour; the deferred source below
            // drives the full load through onBookReady.
            val immediateBookUpdate = dataModel.getCachedBook(false)
            immediateBookUpdate?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                onBookAdjusted(it)
            }?.let { addDisposable(it, false) }
            // A null deferred source ends the method here, leaving the loading view shown.
            val deferredBookUpdate = dataModel.getCachedBook(true) ?: return
            deferredBookUpdate
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onBookReady(it) }, { error ->
                    onBookLoadError(context, error)
                })
                .let { addDisposable(it) }
        } else {
            observeBookSelection(true)
            binding.learnMaggiesCandyButton.setBookColor(dataModel.loadedBook?.colour)
            // Emits the book with a change flag for onBookPairReceived. Errors go to
            // handleHttpError only when the host is a MainActivity.
            val displayDisposable = dataModel
                .getBookWithChangeFlag()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ pair -> onBookPairReceived(context, pair) }, { (activity as? MainActivity)?.handleHttpError(it) })
            displayDisposable?.let { addDisposable(it) }
        }
    }
}
