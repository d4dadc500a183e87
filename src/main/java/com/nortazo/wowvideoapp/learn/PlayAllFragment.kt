/*
 * Shows a two-column grid of one book's videos, with three toggle buttons that hide stories, songs
 * (together with intros) or bonus units. Lifecycle hooks from BaseFragment drive it:
 * onContextReady builds the repository, downloader and cache receiver, then onDeferredReady either
 * does a full reload or only observes the cached book and its change status. reloadVideos zips the
 * filtered video list with the book's active flag and title, syncs the videos through CacheHelper
 * on an io thread, and showVideos swaps in a new VideoListAdapter on the main thread. The filters
 * set is the shared state: the toggles change it, saveFiltersAndRefresh persists it, and every
 * reload and toggle refresh reads it.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.SimpleItemAnimator
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.activities.MainActivity
import com.nortazo.wowvideoapp.adapters.PreCachingGridLayoutManager
import com.nortazo.wowvideoapp.adapters.VideoListAdapter
import com.nortazo.wowvideoapp.adapters.VideoInfoProvider
import com.nortazo.wowvideoapp.adapters.VideoItem
import com.nortazo.wowvideoapp.caching.Book
import com.nortazo.wowvideoapp.caching.CacheBroadcasts
import com.nortazo.wowvideoapp.caching.CacheHelper
import com.nortazo.wowvideoapp.data.SubscriptionChecker
import com.nortazo.wowvideoapp.data.VideoRepository
import com.nortazo.wowvideoapp.binding.PlayAllBinding
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel.Unit.UnitType
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel.Video.VideoType
import com.nortazo.wowvideoapp.storage.DownloadRepository
import com.nortazo.wowvideoapp.ui.DialogHelper
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore
import com.nortazo.wowvideoapp.scaling.ViewUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers

/**
 * The host registers the three callbacks through the setters; each callback is optional and is
 * skipped while null.
 */
class PlayAllFragment(): BaseFragment() {
    private var _binding: PlayAllBinding? = null
    /**
     * Throws if read before onCreateView has set _binding, so receivers and callbacks must only
     * touch it once the view exists.
     */
    private val binding: PlayAllBinding
        get() = _binding!!
    private lateinit var dataModel: VideoRepository
    private var onTitleChanged: ((String) -> Unit)? = null
    private var onBookReady: ((Book) -> Unit)? = null
    /**
     * The Boolean tells the host whether to show the book's status as still loading.
     */
    private var onBookChanged: ((Book, Boolean) -> Unit)? = null
    // Video and unit types that are hidden from the list
    private var filters: MutableSet<String> = mutableSetOf()
    private lateinit var videoCacheStateChangedBroadcastReceiver: BroadcastReceiver
    private lateinit var videoDownloader: VideoInfoProvider

    override fun onPageReady() {
        dataModel.clearVideos()
    }

    fun setOnBookReady(onBookReady: ((Book) -> Unit)?) {
        this.onBookReady = onBookReady
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // On return from the screen started with request code 10, download state is re-read and
        // the grid scrolls back to the played video. A missing extra yields index 0, so the null
        // check only skips a null intent.
        if (requestCode == 10) {
            if (binding.videosGridViewPlayAll.adapter !== null) {
                (binding.videosGridViewPlayAll.adapter as VideoListAdapter).refreshDownloadedVideos()
                val indexOfPlayedVideo: Int? = intent?.getIntExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", 0)
                if (indexOfPlayedVideo !== null) {
                    // Guards against positions outside the list; with 5 items, an index of 7 is
                    // ignored.
                    if (indexOfPlayedVideo in 0 until (binding.videosGridViewPlayAll.adapter?.itemCount ?: 0)) {
                        binding.videosGridViewPlayAll.scrollToPosition(indexOfPlayedVideo)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = PlayAllBinding.inflate(inflater, container, false)

        ViewUtils.scaleHierarchy(binding.root)

        return binding.root
    }

    override fun onDestroy() {
        // Pairs with the registration in onContextReady, so onContextReady must have run before
        // the fragment is destroyed.
        CacheBroadcasts.INSTANCE.unregister(videoCacheStateChangedBroadcastReceiver)
        if (binding.videosGridViewPlayAll.adapter !== null) {
            (binding.videosGridViewPlayAll.adapter as VideoListAdapter).release()
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager and animator settings must be in place before any adapter is swapped
        // in.
        setupRecyclerView()
        setupListeners()
    }

    fun setOnBookChanged(onBookChanged: ((Book, Boolean) -> Unit)?) {
        this.onBookChanged = onBookChanged
    }

    fun setOnTitleChanged(onTitleChanged: ((String) -> Unit)?) {
        this.onTitleChanged = onTitleChanged
    }

    override fun onDeferredReady(context: Context) {
        if (binding.videosGridViewPlayAll.adapter !== null) {
            (binding.videosGridViewPlayAll.adapter as VideoListAdapter).updateDownloadSettings()
        }

        // Full reload path: filters are read again from preferences, so the toggles match the
        // saved state before the videos arrive.
        if (dataModel.needsRefresh()) {
            showLoading()
            dataModel.clearVideos()

            filters = loadSavedFilters(context)
            reloadVideos(filters, true)
            updateToggles(filters)
            loadPlayAllTitle()
        } else {
            // Passing true lets onBookChanged show the cached book's status as loading; the reload
            // path passes false.
            observeCachedBook(true)
            // Emits the book with a changed flag, and onBookWithStatus reloads the list only when
            // that flag is true.
            dataModel.getBookWithStatus()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ onBookWithStatus(it) }, { (activity as? MainActivity)?.handleHttpError(it) })
                ?.let { addDisposable(it) }
        }
    }

    override fun onContextReady(context: Context) {
        super.onContextReady(context)
        filters = loadSavedFilters(context)
        // The repository is created here, so onDeferredReady and the retry button depend on this
        // hook running first.
        dataModel = VideoRepository(requireActivity())
        videoDownloader = loadVideoDownloader()
        videoCacheStateChangedBroadcastReceiver = createCacheReceiver()
        CacheBroadcasts.INSTANCE.registerForUpdates(videoCacheStateChangedBroadcastReceiver)
    }

    private fun loadVideoDownloader(): VideoInfoProvider
    {
        val downloader = DownloadRepository.getInstance(activity)

        // When the downloader reports ready, the whole grid is rebound so items can show download
        // state; errors are ignored.
        val disposable = downloader.whenReady()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onVideoDownloaderReady() },
                {},
            )
        addDisposable(disposable, false)

        return downloader
    }

    private fun createCacheReceiver(): BroadcastReceiver {
        return object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts that arrive before an adapter exists are dropped; otherwise only the
                // video with the changed id is refreshed.
                if (binding.videosGridViewPlayAll.adapter !== null) {
                    val cachedId = CacheBroadcasts.INSTANCE.getChangedVideoId(intent)
                    (binding.videosGridViewPlayAll.adapter as VideoListAdapter).refreshVideo(cachedId)
                }
            }
        }
    }

    private fun onVideoDownloaderReady() {
        binding.videosGridViewPlayAll.adapter?.notifyDataSetChanged()
    }

    private fun loadSavedFilters(context: Context): MutableSet<String> {
        val p = PreferenceStore(context)

        val unitFilters =  p.getStringSet(R.string.SharedPrefsLastFilterPlayAllKey)
        // toMutableSet makes a new set, so later toggle edits change only this copy until
        // saveFiltersAndRefresh writes it back.
        return unitFilters.toMutableSet()
    }

    private fun saveFiltersAndRefresh() {
        // When detached, the filters are not saved, but the list is still reloaded with them.
        if (context !== null) {
            val p = PreferenceStore(requireContext())
            p.putStringSet(R.string.SharedPrefsLastFilterPlayAllKey, filters)
        }
        reloadVideos(filters, fromCache=false)
        updateToggles(filters)
    }

    private fun observeCachedBook(statusLoading: Boolean) {
        // A null observable means nothing is observed, and errors are swallowed, so the host keeps
        // its previous book state.
        dataModel.getBook(false)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ onBookChanged?.invoke(it, statusLoading) }, {})
            ?.let { addDisposable(it) }
    }

    private fun loadPlayAllTitle() {
        // A missing observable and a failed load both fall back to an empty book title, so the
        // header is always set.
        val observable = dataModel.getBook(false)
        if (observable == null) {
            updateTitle(null)
        } else {
            val disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { updateTitle(it) },
                    { updateTitle(null) },
                )
            addDisposable(disposable, false)
        }
    }

    private fun updateTitle(book: Book?) {
        // With an empty title the format string is filled with "", so the fixed part of the header
        // still shows.
        val bookTitle = book?.bookTitle ?: ""
        val title = String.format(resources.getString(R.string.play_all_section_title_main), bookTitle)

        onTitleChanged?.invoke(title)
    }

    private fun addFilter(unitFilter: String) {
        filters.add(unitFilter)
        saveFiltersAndRefresh()
    }

    /**
     * The vararg versions save once per batch, so a single toggle causes only one reload.
     */
    private fun addFilters(vararg unitFilters: String) {
        unitFilters.forEach { filters.add(it) }
        saveFiltersAndRefresh()
    }

    private fun removeFilter(unitFilter: String) {
        filters.remove(unitFilter)
        saveFiltersAndRefresh()
    }

    private fun removeFilters(vararg unitFilters: String) {
        unitFilters.forEach { filters.remove(it) }
        saveFiltersAndRefresh()
    }

    private fun reloadVideos(includeFilters: Set<String>, fromCache: Boolean = false) {
        // disposeAll runs before the new subscriptions are registered.
        disposeAll()

        // If the repository gives no source, the method returns and leaves whatever loading or
        // list view is showing.
        val videosSingle = dataModel
            .videosForBookId(includeFilters)
            ?: return

        // This map does not run on the main thread, so the host callbacks are posted to the main
        // looper. The pair holds the book's active flag and its title. Without a book the default
        // is active with an empty title.
        val bookStatus = dataModel.getBook(fromCache)
            ?.map { book ->
                Handler(Looper.getMainLooper()).post {
                    onBookChanged?.invoke(book, false)
                    onBookReady?.invoke(book)
                }
                Pair(SubscriptionChecker.INSTANCE.isBookActive(book, requireContext()), book.bookTitle)
            }
            ?: Observable.just(Pair(true, ""))

        // zipWith pairs the video emission with the first book emission; the CacheHelper sync runs
        // before the switch to the main thread.
        val disposable = videosSingle.zipWith(bookStatus)
            .subscribeOn(Schedulers.io())
            .map { (videos, bookData) -> Pair(CacheHelper(activity).syncVideos(videos), bookData) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showVideos(it) },
                this::onLoadError,
            )
        addDisposable(disposable)
    }

    private fun showVideos(result: Pair<List<VideoItem>, Pair<Boolean, String>>) {
        // showCacheVideoData is (active flag, title), and it is passed to the adapter as title
        // first and flag later.
        val (videos, showCacheVideoData) = result

        binding.loadingViewPlayAll.visibility = View.INVISIBLE

        if (videos.isNotEmpty()) {
            // Carries the download-allowed choice over from the previous adapter; after
            // showLoading the adapter is null, so it becomes false.
            val reuseDownloadAll = binding.videosGridViewPlayAll.adapter !== null &&
                    (binding.videosGridViewPlayAll.adapter as VideoListAdapter).isDownloadAllowed

            binding.videosGridViewPlayAll.run {
                // Passing false to swapAdapter keeps the existing item views for reuse instead of
                // recycling them.
                swapAdapter(
                    VideoListAdapter(
                        this@PlayAllFragment,
                        showCacheVideoData.second,
                        true,
                        videos,
                        videoDownloader,
                        showCacheVideoData.first,
                        reuseDownloadAll,
                    ),
                    false,
                )
                // Each new result starts at the top, since filter changes can reorder or shrink
                // the list.
                scrollToPosition(0)
                visibility = View.VISIBLE
            }
            binding.noContentView.root.visibility = View.INVISIBLE
        } else {
            // An empty result hides the grid and shows the no-content view instead.
            binding.videosGridViewPlayAll.visibility = View.INVISIBLE
            binding.noContentView.root.visibility = View.VISIBLE
        }
    }

    private fun showErrorState() {
        binding.run {
            loadingViewPlayAll.visibility = View.INVISIBLE
            retryView.root.visibility = View.VISIBLE
        }
    }

    private fun showLoading() {
        binding.run {
            // Clearing the adapter also makes the cache receiver and the download-settings update
            // skip their work until showVideos runs.
            videosGridViewPlayAll.adapter = null
            videosGridViewPlayAll.visibility = View.INVISIBLE
            loadingViewPlayAll.visibility = View.VISIBLE
            retryView.root.visibility = View.INVISIBLE
            noContentView.root.visibility = View.INVISIBLE
        }
    }

    private fun onLoadError(error: Throwable) {
        // A detached fragment cannot show a dialog, so the error is dropped.
        if (activity === null) {
            return;
        }

        // If MainActivity does not handle the HTTP error, a dialog lets the user retry with the
        // current filters or give up, which shows the retry view.
        if (!(activity as MainActivity).handleHttpError(error)) {
            DialogHelper.showFetchError(
                activity as AppCompatActivity,
                { reloadVideos(filters, fromCache = false) },
                { showErrorState() },
            )
        }
    }

    private fun updateToggles(includeFilters: Set<String>) {
        binding.run {
            // A toggle is on when its type is absent from the hidden set. The songs toggle
            // reflects only Song, although its listener also hides Intro.
            filterButtonStoriesPlayAll.setOn(!includeFilters.contains(VideoType.Story.string))
            filterButtonSongsPlayAll.setOn(!includeFilters.contains(VideoType.Song.string))
            filterButtonBonusPlayAll.setOn(!includeFilters.contains(UnitType.Bonus.string))
        }
    }

    private fun setupRecyclerView() {
        val context = binding.videosGridViewPlayAll.context

        val colCount = 2
        // The pre-cache buffer is four times the second value from ViewUtils.getScreenSize.
        val listBufferSize = ViewUtils.getScreenSize(binding.videosGridViewPlayAll.context)[1] * 4
        val layoutManager = PreCachingGridLayoutManager(
            context,
            colCount,
            listBufferSize,
        )
        binding.videosGridViewPlayAll.layoutManager = layoutManager
        binding.videosGridViewPlayAll.setHasFixedSize(true)

        // Disable item change animations
        (binding.videosGridViewPlayAll.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun setupListeners() {
        binding.run {
            // Turning the songs toggle off hides both the Song and the Intro types, and turning it
            // on shows both again.
            filterButtonSongsPlayAll.setOnStateToggled { isExtrasOn ->
                if (isExtrasOn) {
                    removeFilters(VideoType.Song.string, VideoType.Intro.string)
                } else {
                    addFilters(VideoType.Song.string, VideoType.Intro.string)
                }
            }
            filterButtonStoriesPlayAll.setOnStateToggled { isOn ->
                if (isOn) {
                    removeFilter(VideoType.Story.string)
                } else {
                    addFilter(VideoType.Story.string)
                }
            }
            filterButtonBonusPlayAll.setOnStateToggled { isOn ->
                if (isOn) {
                    removeFilter(UnitType.Bonus.string)
                } else {
                    addFilter(UnitType.Bonus.string)
                }
            }

            retryView.retryButton.setOnClickListener {
                // Clearing the videos first makes the next readiness pass load fresh data rather
                // than reuse the failed state.
                dataModel.clearVideos()
                initOrDefer()
            }
        }
    }

    private fun onBookWithStatus(bookWithStatus: Pair<Book, Boolean>) {
        // A changed book forces a full network reload and notifies onBookReady. onBookChanged is
        // called either way, with loading set to false.
        val (book, changed) = bookWithStatus

        if (changed) {
            showLoading()
            dataModel.clearVideos()
            reloadVideos(filters, fromCache = false)
            onBookReady?.invoke(book)
        }

        onBookChanged?.invoke(book, false)
    }
}
