/*
 * Shows the cached videos and their books in a two-column grid, filtered by three content-type
 * toggles, and lets the user delete videos. onContextReady registers a cache broadcast receiver,
 * builds the repository and remover, restores the saved filter set and triggers the first load.
 * Each load zips the filtered video list with the book list on an io thread and hands the pair to
 * showVideos on the main thread. Toggle changes add or remove type strings in selectedFilters,
 * persist the set and reload. A single removalTimer is shared by adapter removals, delete-all and
 * the receiver: it shows a trouble dialog after five seconds unless a removal broadcast or a later
 * adapter action cancels it.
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
import com.nortazo.wowvideoapp.adapters.PreCachingGridLayoutManager
import com.nortazo.wowvideoapp.adapters.VideoRemoverImpl
import com.nortazo.wowvideoapp.adapters.DownloadedVideosAdapter
import com.nortazo.wowvideoapp.adapters.GridSpacingItemDecoration
import com.nortazo.wowvideoapp.binding.DownloadsBinding
import com.nortazo.wowvideoapp.caching.CacheBroadcasts
import com.nortazo.wowvideoapp.caching.Book
import com.nortazo.wowvideoapp.caching.CachedVideo
import com.nortazo.wowvideoapp.data.DownloadRepository
import com.nortazo.wowvideoapp.dialogs.ActionFactory
import com.nortazo.wowvideoapp.download.backendapi.WOWApiModel
import com.nortazo.wowvideoapp.ui.DialogHelper
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore
import com.nortazo.wowvideoapp.scaling.ViewUtils

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class DownloadedVideosFragment : BaseFragment() {
    private var _binding: DownloadsBinding? = null
    /**
     * Main-looper handler that debounces broadcast-driven refreshes through refreshRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var newVideoDownloadedBroadcastReceiver: BroadcastReceiver
    /**
     * Set from outside; called after each debounced broadcast refresh and after every adapter
     * video action.
     */
    var refreshListener: (() -> Unit)? = null
    /**
     * Replaced by the saved set in onContextReady. A toggle is drawn on when its type string is
     * absent from this set.
     */
    private var selectedFilters = mutableSetOf<String>() // the set of filters to use for loading/saving
    private lateinit var dataModel: DownloadRepository
    private lateinit var cachedVideoRemover: VideoRemoverImpl
    /**
     * The pending trouble-dialog timer, or null when none is pending.
     */
    private var removalTimer: Disposable? = null

    private val refreshRunnable = Runnable {
        runRefreshListener()
    }

    /**
     * Runs once, 200 ms after the last broadcast in a burst. It calls initOrDefer before notifying
     * the listener.
     */
    private fun runRefreshListener() {
        initOrDefer()
        refreshListener?.invoke()
    }

    private fun addFilter(type: String) {
        selectedFilters.add(type)
        refreshList()
    }

    /**
     * Adds every type first and then reloads once, so Song and Intro change together with a single
     * query.
     */
    private fun addFilters(vararg types: String) {
        types.forEach {
            selectedFilters.add(it)
        }
        refreshList()
    }

    private fun subscribeToVideos(videosListSingle: Single<List<CachedVideo>>, bookSingle: Single<List<Book>>) {
        // zip waits for both Singles, and an error from either goes to onVideosLoadError. The work
        // runs on io and the result returns on the main thread because showVideos touches views.
        val subscription = Single.zip(videosListSingle, bookSingle, ::combineVideosAndBooks)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onVideosLoaded, ::onVideosLoadError)

        addDisposable(subscription)
    }

    private fun combineVideosAndBooks(vids: List<CachedVideo>, books: List<Book>): Pair<List<CachedVideo>, List<Book>> {
        return Pair(vids, books)
    }

    private fun onVideosLoaded(videoList: Pair<List<CachedVideo>, List<Book>>) {
        // Copies both lists before they are handed to the new adapter.
        showVideos(videoList.first.toMutableList(), videoList.second.toMutableList())
    }

    private fun showVideos(videoList: List<CachedVideo>, books: List<Book>) {
        if (videoList.isNotEmpty()) {
            // add spacing around the items
            addItemDecorationIfNeeded()

            // Edit mode is read from the outgoing adapter, so a reload keeps whatever mode the
            // user was in. With no adapter yet, it starts as false.
            val isEditMode = if (binding.downloadedVideosGridView.adapter != null) {
                (binding.downloadedVideosGridView.adapter as DownloadedVideosAdapter).isGuardAllowed()
            } else {
                false
            }

            val newAdapter = DownloadedVideosAdapter(videoList, books, activity as AppCompatActivity,
                cachedVideoRemover, isEditMode)
            // Any adapter action cancels the trouble timer. When the flag reports the end of edit
            // mode, the grid is hidden and the empty view shown before any reload arrives.
            newAdapter.setVideoActionListener { _, endOfEditMode ->
                cancelRemovalTimer()

                refreshListener?.invoke()

                if (endOfEditMode) {
                    binding.downloadsRemoveAllButton.setVisibility(View.GONE)
                    binding.downloadedVideosGridView.setVisibility(View.INVISIBLE)
                    binding.noContentView.root.visibility = View.VISIBLE
                }
            }
            // A removal from the adapter starts the five-second trouble timer. A removal broadcast
            // or the next adapter action cancels it.
            newAdapter.setRemoveListener {
                scheduleTroubleMessage()
            }
            // swapAdapter with true drops the existing views. The scroll then returns to the top
            // on every reload.
            binding.downloadedVideosGridView.swapAdapter(newAdapter, true)
            binding.downloadedVideosGridView.scrollToPosition(0)

            binding.downloadedVideosGridView.visibility = View.VISIBLE
            binding.noContentView.root.visibility = View.INVISIBLE
            binding.downloadsRemoveAllButton.visibility = View.VISIBLE
        } else {
            // An empty result shows the empty view and hides the remove-all button, so delete-all
            // is unreachable with nothing listed.
            binding.downloadedVideosGridView.visibility = View.INVISIBLE
            binding.noContentView.root.visibility = View.VISIBLE
            binding.downloadsRemoveAllButton.visibility = View.GONE
        }
    }

    private fun onVideosLoadError(throwable: Throwable) {
        // A failed load is shown exactly like an empty list.
        binding.downloadedVideosGridView.visibility = View.INVISIBLE
        binding.noContentView.root.visibility = View.VISIBLE
        binding.downloadsRemoveAllButton.visibility = View.GONE
    }

    private fun addItemDecorationIfNeeded() {
        // Adds the decoration only the first time, so repeated reloads do not stack spacing. It
        // needs the activity to compute the scale factor.
        if (binding.downloadedVideosGridView.itemDecorationCount == 0 && activity != null) {
            val scaleFactor = ViewUtils.getScaleFactor(activity)

            // Example: a 10px dimension with a scale factor of 1.5 gives 15. A fractional result
            // such as 14.7 is truncated to 14 by toInt.
            val paddingHoriz = (getResources().getDimension(R.dimen.downloadedVideosViewMarginHorizontal) * scaleFactor).toInt()
            val paddingVert = (getResources().getDimension(R.dimen.downloadedVideosViewMarginVertical) * scaleFactor).toInt()
            binding.downloadedVideosGridView.addItemDecoration(GridSpacingItemDecoration(paddingHoriz, paddingVert, paddingHoriz, paddingVert))
        }
    }

    private fun updateToggles(filters: Set<String>) {
        // Each toggle is on when its type is not in the set. The songs toggle checks only Song,
        // although its listener adds and removes Song and Intro together.
        binding.filterButtonStoriesDownloads.setOn(!filters.contains(WOWApiModel.Video.VideoType.Story.string))
        binding.filterButtonSongsDownloads.setOn(
            !filters.contains(WOWApiModel.Video.VideoType.Song.string)
        )
        binding.filterButtonBonusDownloads.setOn(
            !filters.contains(WOWApiModel.Unit.UnitType.Bonus.string)
        )
    }

    private fun cancelRemovalTimer() {
        // Clearing the field after dispose lets a later cancel or schedule call treat the timer as
        // absent.
        removalTimer?.dispose()
        removalTimer = null
    }

    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding: DownloadsBinding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DownloadsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The adapter is disposed, the receiver unregistered and a pending refresh dropped here, in the
     * fragment's onDestroy rather than the view's.
     */
    override fun onDestroy() {
        handler.removeCallbacks(refreshRunnable)
        if (binding.downloadedVideosGridView.adapter != null) {
            (binding.downloadedVideosGridView.adapter as DownloadedVideosAdapter).dispose()
        }

        // Requires onContextReady to have run. Otherwise the lateinit receiver is uninitialised
        // and this throws.
        CacheBroadcasts.INSTANCE.unregister(newVideoDownloadedBroadcastReceiver)

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scales the empty-state view's hierarchy using ViewUtils.
        ViewUtils.scaleHierarchy(binding.noContentView.root)

        setupToggleListeners()

        setupRecyclerView()
    }

    override fun onContextReady(context: Context) {
        // Debounce: each broadcast removes the queued refresh and reposts it 200 ms out. Five
        // broadcasts 50 ms apart therefore produce one refresh, 200 ms after the last.
        newVideoDownloadedBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                handler.removeCallbacks(refreshRunnable)
                handler.postDelayed(refreshRunnable, 200L)

                // A null intent makes the left side null, and Kotlin's null-safe equals then
                // yields false. Only the removal action cancels the trouble timer.
                if (intent?.action.equals("CacheStateChangedVideoRemoved")) {
                    cancelRemovalTimer()
                }
            }
        }
        CacheBroadcasts.INSTANCE.registerForDownloads(newVideoDownloadedBroadcastReceiver)

        // Built from the application context rather than the fragment's.
        dataModel = DownloadRepository(context.applicationContext)

        this.selectedFilters = loadSavedFilters(context)
        // updateToggles uses binding, so the view must already be inflated when this runs.
        updateToggles(selectedFilters)

        cachedVideoRemover = VideoRemoverImpl(context.applicationContext)

        // The first load goes through onDeferredReady directly.
        onDeferredReady(context)
    }

    override fun onDeferredReady(context: Context) {
        // Passes true as the first argument, where refreshList passes false.
        val vidSingle = dataModel.loadFilteredDownloads(true, selectedFilters)
        subscribeToVideos(vidSingle, dataModel.loadBooks(true))
    }

    private fun loadSavedFilters(context: Context): MutableSet<String> {
        val prefsManager = PreferenceStore(context)
        // Copies into a new mutable set, so later add and remove calls change this copy.
        return prefsManager.getStringSet(R.string.SharedPrefsLastFilterDownloadsKey).toMutableSet()
    }

    private fun refreshList() {
        // Persists before querying, so the saved set always matches the one just requested.
        saveFilters()
        val vidSingle = dataModel.loadFilteredDownloads(false, selectedFilters)
        subscribeToVideos(vidSingle, dataModel.loadBooks(true))

        updateToggles(selectedFilters)
    }

    private fun removeFilter(type: String) {
        selectedFilters.remove(type)
        refreshList()
    }

    private fun removeFilters(vararg types: String) {
        types.forEach {
            selectedFilters.remove(it)
        }
        refreshList()
    }

    private fun saveFilters() {
        // Skips saving while the fragment has no context, since requireContext would throw.
        if (context != null) {
            val prefsManager = PreferenceStore(requireContext())
            prefsManager.putStringSet(R.string.SharedPrefsLastFilterDownloadsKey, selectedFilters)
        }
    }

    private fun setupToggleListeners() {
        binding.downloadsRemoveAllButton.setOnClickListener {
            onDeleteAllClicked(it)
        }

        binding.filterButtonSongsDownloads.setOnStateToggled { isOn ->
            if (isOn) {
                // Turning songs on removes both Song and Intro from the filter set, and turning it
                // off adds both.
                removeFilters(
                    WOWApiModel.Video.VideoType.Song.string,
                    WOWApiModel.Video.VideoType.Intro.string
                )
            } else {
                addFilters(
                    WOWApiModel.Video.VideoType.Song.string,
                    WOWApiModel.Video.VideoType.Intro.string
                )
            }
        }
        binding.filterButtonStoriesDownloads.setOnStateToggled { isOn ->
            if (isOn) {
                removeFilter(WOWApiModel.Video.VideoType.Story.string)
            } else {
                addFilter(WOWApiModel.Video.VideoType.Story.string)
            }
        }
        binding.filterButtonBonusDownloads.setOnStateToggled { isOn ->
            if (isOn) {
                removeFilter(WOWApiModel.Unit.UnitType.Bonus.string)
            } else {
                addFilter(WOWApiModel.Unit.UnitType.Bonus.string)
            }
        }
    }

    private fun onDeleteAllClicked(view: View) {
        // Delete-all goes through the parental guard first, and only then to the confirmation
        // dialog.
        val action = ActionFactory.createParentalGuard {
            showDeleteAllConfirmation()
        }
        DialogHelper.showDialog(activity as AppCompatActivity, action)
    }

    private fun showDeleteAllConfirmation() {
        DialogHelper.showPlainDialogWithAction(activity as AppCompatActivity, R.string.are_you_sure_delete_all_videos_title,
            R.string.are_you_sure_delete_all_videos_message,
            R.string.yes_i_am_sure, R.string.let_me_keep_them) {
            deleteAllVideos()
        }
    }

    /**
     * Deletes whatever matches the current filters, not necessarily every cached video. The
     * trouble timer starts before removal is subscribed so a stalled or failed removal still
     * triggers the dialog.
     */
    private fun deleteAllVideos() {
        scheduleTroubleMessage()

        // Reloads the list with the current filters, so only videos matching them are removed.
        // Completion and failure are not acted on here. The removal broadcast cancels the timer,
        // and the timer otherwise reports trouble.
        val vidSingle = dataModel.loadFilteredDownloads(false, selectedFilters)
        val disposable = cachedVideoRemover.removeAllVideos(vidSingle)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})

        addDisposable(disposable)
    }

    private fun setupRecyclerView() {
        // Two columns, with a precache extent of four times index 1 of the screen size. For
        // example, 1920 gives 7680.
        binding.downloadedVideosGridView.setLayoutManager(
            PreCachingGridLayoutManager(binding.downloadedVideosGridView.context, 2,
                ViewUtils.getScreenSize(binding.downloadedVideosGridView.context)[1] * 4 // precache 4 screens
            )
        )
        // Change animations are off so rebinding an item does not cross-fade.
        binding.downloadedVideosGridView.setHasFixedSize(true)
        (binding.downloadedVideosGridView.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
    }

    private fun scheduleTroubleMessage() {
        // Disposes any earlier timer first, so only the most recent request can show the dialog.
        removalTimer?.dispose()

        // Fires once after five seconds and shows the dialog on the main thread, using
        // requireActivity.
        val disposable = Observable.timer(5, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                DialogHelper.showPlainDialog(requireActivity() as AppCompatActivity,
                    R.string.removing_trouble_title,
                    R.string.removing_trouble_body)
            }

        removalTimer = disposable
        addDisposable(disposable)
    }
}
