/*
 * Runs the main screen: a fragment container that switches by tag between a books list, a
 * downloads list and settings, plus a two-page pager (learn and play-all) shown over it while a
 * book is open. Each screen and page has its own top bar layout, which fades in as the previous
 * one fades out, and currentScreenView tracks which bar is on show. The screen, the last content
 * page, whether a book was open and the filter keys are kept in PreferenceStore so the next launch
 * can restore them, and signOut clears them. onCreate must create the binding and the three
 * fragments before the pager adapter and restore logic run, because their listeners and lookups
 * read them. Rx subscriptions are handed to addDisposable.
 */
package com.nortazo.wowvideoapp.activities

import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.facebook.login.LoginManager
import com.squareup.picasso.Picasso
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.binding.MainBinding
import com.nortazo.wowvideoapp.caching.Book
import com.nortazo.wowvideoapp.caching.StorageInfo
import com.nortazo.wowvideoapp.data.BookRepository
import com.nortazo.wowvideoapp.data.SubscriptionChecker
import com.nortazo.wowvideoapp.dialogs.ActionFactory
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient
import com.nortazo.wowvideoapp.settings.preferences.PreferenceStore
import com.nortazo.wowvideoapp.ui.DialogHelper
import com.nortazo.wowvideoapp.learn.BaseFragment
import com.nortazo.wowvideoapp.learn.BooksFragment
import com.nortazo.wowvideoapp.learn.DownloadedVideosFragment
import com.nortazo.wowvideoapp.learn.LearnFragment
import com.nortazo.wowvideoapp.learn.PlayAllFragment
import com.nortazo.wowvideoapp.learn.SettingsFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.ConcurrentModificationException

class MainActivity : WOWAppActivity() {

    /**
     * Set in onCreate; every access uses !!, so any call that reaches it before onCreate throws.
     */
    private var binding: MainBinding? = null
    /**
     * Assigned in createScreenFragments, either to an instance the fragment manager already holds
     * under the same tag or to a new one.
     */
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var booksFragment: BooksFragment
    private lateinit var downloadsFragment: DownloadedVideosFragment

    /**
     * Tag of the fragment shown in mainFragmentContainer, saved in instance state. It stays on the
     * books id while a book is open, because openBookContent never changes it.
     */
    private var currentScreenId: String = FRAGMENT_BOOKS_ID
    /**
     * Top bar currently faded in. It is null until the first screen is shown, so the first swap
     * has nothing to fade out.
     */
    private var currentScreenView: View? = null
    /**
     * Id of the book last picked in this activity, or -1 for none. Picking a book with a different
     * id clears the saved play-all filter.
     */
    private var selectedBookId: Int = -1

    private val authClient = WOWAuthRestClient(this)

    // behavior 1: only the current page's fragment is resumed
    inner class ContentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        // Live page fragments keyed by pager position. destroyItem removes entries, so this only
        // ever holds instantiated pages.
        private val fragmentsByPosition = SparseArray<BaseFragment>()

        // Page that selectPage asked for before its fragment existed, or -1. instantiateItem
        // consumes it once.
        private var pendingPosition: Int = -1

        // Listeners are rebound every time a page is instantiated, including when the state
        // adapter restores one, so callbacks always reach this activity instance.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as BaseFragment
            bindFragmentListeners(position, fragment)
            fragmentsByPosition.put(position, fragment)
            // For example, selectPage(1) before page 1 exists stores 1 here. When the pager later
            // creates page 1, initOrDefer runs and the marker resets to -1.
            if (position == pendingPosition) {
                fragment.initOrDefer()
                pendingPosition = -1
            }
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            fragmentsByPosition.remove(position)
            super.destroyItem(container, position, obj)
        }

        // getCount is 2, so only positions 0 and 1 are requested. Any other position would still
        // get a LearnFragment.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                CONTENT_PAGE_LEARN -> LearnFragment()
                CONTENT_PAGE_PLAY_ALL -> PlayAllFragment()
                else -> LearnFragment()
            }
        }

        override fun getCount(): Int = CONTENT_FRAGMENTS_COUNT

        // Calls onPageReady on each live page in SparseArray index order, which is ascending
        // position. The size is rechecked on each pass, so if a callback adds or removes pages the
        // loop throws instead of reading shifted indices. With no live pages, 0..-1 is empty and
        // nothing runs.
        fun notifyFragmentsRefresh() {
            val fragmentsCount = fragmentsByPosition.size()
            for (fragmentIndex in 0..fragmentsCount - 1) {
                if (fragmentsCount != fragmentsByPosition.size()) throw ConcurrentModificationException()
                val fragment = fragmentsByPosition.valueAt(fragmentIndex)

                fragment.onPageReady()
            }
        }

        // The casts depend on getItem always putting LearnFragment at 0 and PlayAllFragment at 1.
        // Both pages forward the same three events: the title goes to their own top bar, a book
        // change goes to updateBookHeader for both bars, and a ready book goes to booksFragment.
        private fun bindFragmentListeners(position: Int, fragment: BaseFragment) {
            when (position) {
                CONTENT_PAGE_LEARN -> {
                    val learnFragment = fragment as LearnFragment
                    learnFragment.setSectionTitleListener {
                        binding!!.topBarLearn.learnSectionTitle.text = it
                    }

                    learnFragment.setBookChangeListener { book, isSingleSection ->
                        updateBookHeader(book, isSingleSection)
                    }

                    learnFragment.setBookListener {
                        booksFragment.updateBookAndRefresh(it)
                    }
                }

                CONTENT_PAGE_PLAY_ALL -> {
                    val playAllFragment = fragment as PlayAllFragment
                    playAllFragment.setOnTitleChanged {
                        binding!!.topBarPlayAll.sectionTitle.text = it
                    }

                    playAllFragment.setOnBookChanged { book, isSingleSection ->
                        updateBookHeader(book, isSingleSection)
                    }

                    playAllFragment.setOnBookReady {
                        booksFragment.updateBookAndRefresh(it)
                    }
                }
            }
        }

        // Null when the page was never instantiated or has been destroyed.
        fun getFragmentAt(position: Int): BaseFragment? {
            return fragmentsByPosition.get(position)
        }

        // Starts the page's fragment now if it is live; otherwise instantiateItem starts it when
        // it is created.
        fun selectPage(position: Int) {
            val fragment = getFragmentAt(position)
            if (fragment != null) {
                fragment.initOrDefer()
            }
            else {
                pendingPosition = position
            }
        }

    }

    /**
     * The binding must come first because everything reads it, and the fragments must exist before
     * the pager because the adapter's lambdas use booksFragment. restoreLastScreen runs only on a
     * fresh start; on recreation the fragment manager restores the fragments and
     * onRestoreInstanceState restores the bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        adjustContentPadding()

        setupClickListeners()
        createScreenFragments()
        setupContentPager()

        if (savedInstanceState == null) {
            restoreLastScreen()
        }
    }

    /**
     * Only the screen tag goes into the bundle; the content page is kept in preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_CURRENT_SCREEN, currentScreenId)
    }

    /**
     * Only the top bar is switched here; the fragments and their shown or hidden state come back
     * through the fragment manager. The downloads bar labels are refilled from StorageInfo.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        val lastScreenId = savedInstanceState.getString(KEY_CURRENT_SCREEN)
        if (lastScreenId != null) {
            currentScreenId = lastScreenId
            showScreenView(currentScreenId)
            if (currentScreenId == FRAGMENT_DOWNLOADS_ID) {
                refreshTopBarTitles()
            }
        }
    }

    /**
     * Hides the current fragment and then adds or shows the target, in two separate transactions.
     * The hide is skipped when the target is already current or no fragment carries the current
     * tag, as on first launch. The first request for a tag adds the instance from getFragmentById
     * under that tag, and later requests only show it. Fragments are never removed here, so their
     * state survives switching.
     */
    private fun showScreen(screenId: String, isAnimated: Boolean) {
        val currentFragment = supportFragmentManager.findFragmentByTag(currentScreenId)
        if (currentFragment != null && screenId != currentScreenId) {
            supportFragmentManager.beginTransaction().apply {
                if (isAnimated) setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                hide(currentFragment)
                commit()
            }
        }
        val newFragment = supportFragmentManager.findFragmentByTag(screenId)
        supportFragmentManager.beginTransaction().apply {
            if (isAnimated) setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
            if (newFragment == null) {
                add(R.id.mainFragmentContainer, getFragmentById(screenId), screenId)
            }
            else {
                show(newFragment)
            }
            commit()
        }
        // commit is asynchronous, so the fragments may not have switched yet when this field
        // changes.
        this.currentScreenId = screenId
    }

    /**
     * Swaps only the top bar and leaves the fragments alone.
     */
    private fun showScreenView(screenId: String) {
        currentScreenView?.let { fadeOutView(it) }

        val newScreenView = getScreenLayoutById(screenId)
        fadeInView(newScreenView)
        currentScreenView = newScreenView
    }

    /**
     * The animated show sets alpha to 0 at start, so the fade begins from transparent even if the
     * view was hidden at full alpha. The animated hide sets INVISIBLE at the end, so the view
     * keeps its layout space. The non-animated path changes only visibility.
     */
    private fun setViewVisible(screenView: View, isVisible: Boolean, isAnimated: Boolean) {
        if (isAnimated) {
            if (isVisible) {
                screenView.animate()
                        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                        .withStartAction {
                            screenView.visibility = View.VISIBLE
                            screenView.alpha = 0F
                        }
                        .alpha(1F)
                        .start()
            } else {
                screenView.animate()
                        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                        .withEndAction { screenView.visibility = View.INVISIBLE }
                        .alpha(0F)
                        .start()
            }
        }
        else {
            screenView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Same fade as the animated show in setViewVisible, using the platform short animation time.
     */
    private fun fadeInView(screenView: View) {
        screenView
                .animate()
                .withStartAction { screenView.visibility = View.VISIBLE; screenView.alpha = 0F }
                .alpha(1F)
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .start()
    }

    /**
     * Ends at INVISIBLE rather than GONE, so surrounding layout does not shift.
     */
    private fun fadeOutView(screenView: View) {
        screenView.animate()
                .alpha(0F)
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .withEndAction { screenView.visibility = View.INVISIBLE }
                .start()
    }

    /**
     * Same swap as showScreenView, but for the content bars. Both share currentScreenView, so
     * moving between a book and the lists always fades out whichever bar was on show.
     */
    private fun showContentPage(selectedPage: Int) {
        currentScreenView?.let { fadeOutView(it) }

        val contentLayout = getContentLayoutForPage(selectedPage)
        fadeInView(contentLayout)
        currentScreenView = contentLayout
    }

    /**
     * Leaves the open book. It clears the flag so the next launch stays on the list, fades the
     * pager out and the container in, and shows the bar for currentScreenId.
     */
    private fun showContentScreen() {
        PreferenceStore(this).putBoolean(R.string.SharedPrefsWasOnContentScreenKey, false)

        setViewVisible(binding!!.contentViewPager, false, true)
        setViewVisible(binding!!.mainFragmentContainer, true, true)
        showScreenView(currentScreenId)
    }


    /**
     * Both content bars are updated together so that switching pages never shows a stale icon.
     * When isSingleSection is true, the overlay is hidden and the progress bar shown; otherwise
     * the progress bar is hidden and the overlay follows SubscriptionChecker.
     */
    private fun updateBookHeader(book: Book, isSingleSection: Boolean) {
        val learnBookIconView = binding!!.topBarLearn.bookIcon
        val playAllBookIconView = binding!!.topBarPlayAll.bookIcon
        loadBookIcon(book, learnBookIconView)
        loadBookIcon(book, playAllBookIconView)

        val bookStatusVisibility: Int
        if (isSingleSection) {
            bookStatusVisibility = View.INVISIBLE
        } else {
            // The overlay becomes VISIBLE when isBookExpired returns true.
            val isBookAccessible = SubscriptionChecker.INSTANCE.isBookExpired(book, applicationContext)
            bookStatusVisibility = if (isBookAccessible) View.VISIBLE else View.INVISIBLE
        }
        binding!!.topBarLearn.bookIconDemoOverlay.visibility = bookStatusVisibility
        binding!!.topBarPlayAll.bookIconDemoOverlay.visibility = bookStatusVisibility

        val sectionLabelVisibility = if (isSingleSection) View.VISIBLE else View.INVISIBLE
        binding!!.topBarLearn.bookIconProgressBar.visibility = sectionLabelVisibility
        binding!!.topBarPlayAll.bookIconProgressBar.visibility = sectionLabelVisibility
    }

    /**
     * A null view does nothing. A valid URL is loaded, scaled to fit, with the placeholder shown
     * meanwhile. Otherwise any pending Picasso request for this view is cancelled first, so a late
     * image cannot replace the placeholder.
     */
    private fun loadBookIcon(book: Book, bookIconView: ImageView?) {
        if (bookIconView != null) {
            if (URLUtil.isValidUrl(book.iconUri)) {
                Picasso.get().load(book.iconUri)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.book_placeholder)
                        .into(bookIconView)
            } else {
                Picasso.get().cancelRequest(bookIconView)
                bookIconView.setImageResource(R.drawable.book_placeholder)
            }
        }
    }

    /**
     * Settings opens only from the parental-guard dialog's callback. Home on downloads or settings
     * returns to books, home on a content bar leaves the book, and the play-all and learn buttons
     * switch pager pages.
     */
    private fun setupClickListeners() {
        binding!!.topBarBooks.downloadsButton.setOnClickListener {
            showDownloadsScreen()
        }
        binding!!.topBarBooks.settingsButton.setOnClickListener {
            DialogHelper.showDialog(this, ActionFactory.createParentalGuard {
                showScreenById(FRAGMENT_SETTINGS_ID, true)
            })
        }
        binding!!.topBarDownloads.homeButton.setOnClickListener {
            showScreenById(FRAGMENT_BOOKS_ID, true)
        }
        binding!!.topBarSettings.homeButton.setOnClickListener {
            showScreenById(FRAGMENT_BOOKS_ID, true)
        }
        binding!!.topBarLearn.homeButton.setOnClickListener {
            showContentScreen()
        }
        binding!!.topBarLearn.playAllButton.setOnClickListener {
            selectContentPage(CONTENT_PAGE_PLAY_ALL)
        }
        binding!!.topBarPlayAll.homeButtonPlayAll.setOnClickListener {
            showContentScreen()
        }
        binding!!.topBarPlayAll.learnButtonPlayAll.setOnClickListener {
            selectContentPage(CONTENT_PAGE_LEARN)
        }
    }

    /**
     * Each create looks up its tag first, so after recreation the restored instances are rewired
     * rather than duplicated.
     */
    private fun createScreenFragments() {
        settingsFragment = createSettingsFragment()
        booksFragment = createBooksFragment()
        downloadsFragment = createDownloadsFragment()
    }

    /**
     * Swiping is off, so pages change only through selectContentPage and openBookContent.
     */
    private fun setupContentPager() {
        binding!!.contentViewPager.setSwipeEnabled(false)
        binding!!.contentViewPager.adapter = ContentPagerAdapter(supportFragmentManager)
    }

    /**
     * Swaps bars, scrolls the pager smoothly and saves the page for the next openBookContent. It
     * then starts that page's fragment or defers it. currentItem already holds pageIndex after
     * setCurrentItem.
     */
    private fun selectContentPage(pageIndex: Int) {
        showContentPage(pageIndex)

        binding!!.contentViewPager.setCurrentItem(pageIndex, true)
        PreferenceStore(this).putInt(R.string.SharedPrefsLastContentScreenKey, pageIndex)

        val adapter = binding!!.contentViewPager.adapter as ContentPagerAdapter
        adapter.selectPage(binding!!.contentViewPager.currentItem)
    }

    /**
     * Unknown ids fall back to the books fragment, matching getScreenLayoutById.
     */
    private fun getFragmentById(screenId: String): androidx.fragment.app.Fragment {
        return when (screenId) {
            FRAGMENT_SETTINGS_ID -> settingsFragment
            FRAGMENT_DOWNLOADS_ID -> downloadsFragment
            else -> booksFragment
        }
    }

    private fun getContentLayoutForPage(pageIndex: Int): View {
        return if (pageIndex == CONTENT_PAGE_PLAY_ALL) {
            binding!!.topBarPlayAll.root
        } else {
            binding!!.topBarLearn.root
        }
    }

    private fun getScreenLayoutById(screenId: String): View {
        return when (screenId) {
            FRAGMENT_SETTINGS_ID -> binding!!.topBarSettings.root
            FRAGMENT_DOWNLOADS_ID -> binding!!.topBarDownloads.root
            else -> binding!!.topBarBooks.root
        }
    }

    /**
     * If no page is saved, the current pager item is stored so the next open reuses it. Otherwise
     * the pager jumps to the saved page: a saved 1 puts the pager on play-all, fades that bar in
     * and starts page 1. It then marks a book as open, refreshes the header and swaps the
     * container for the pager.
     */
    private fun openBookContent(book: Book) {
        with(PreferenceStore(this)) {
            val lastSavedContentScreen = getInt(R.string.SharedPrefsLastContentScreenKey)
            // -1 is read as no saved page.
            if (lastSavedContentScreen != -1) {
                binding!!.contentViewPager.currentItem = lastSavedContentScreen
            }
            else {
                putInt(R.string.SharedPrefsLastContentScreenKey, binding!!.contentViewPager.currentItem)
            }
        }

        PreferenceStore(this).putBoolean(R.string.SharedPrefsWasOnContentScreenKey, true)

        showContentPage(binding!!.contentViewPager.currentItem)
        updateBookHeader(book, false)
        setViewVisible(binding!!.mainFragmentContainer, false, true)

        val adapter = binding!!.contentViewPager.adapter as ContentPagerAdapter
        adapter.selectPage(binding!!.contentViewPager.currentItem)
        setViewVisible(binding!!.contentViewPager, true, true)
    }

    /**
     * Pager visibility is the only sign used here that a book is open.
     */
    private fun isContentVisible(): Boolean {
        return binding!!.contentViewPager.visibility == View.VISIBLE
    }

    /**
     * A download notification extra overrides the saved screen. An empty saved id is replaced by
     * books, both in preferences and for this launch. On books, if a book was open and a book id
     * above -1 is saved, the cached book loads on the io thread and opens on the main thread. A
     * null book or an error opens nothing. The saved id is only checked for presence; the book
     * itself comes from BookRepository.
     */
    private fun restoreLastScreen() {
        val lastScreenId: String

        val sharedPrefs = PreferenceStore(this)
        if (hasDownloadNotificationExtra()) {
            lastScreenId = FRAGMENT_DOWNLOADS_ID
        }
        else {
            lastScreenId = sharedPrefs.getString(R.string.SharedPrefsLastMainScreenKey)
        }

        if (lastScreenId.isEmpty()) {
            sharedPrefs.putString(R.string.SharedPrefsLastMainScreenKey, FRAGMENT_BOOKS_ID)
        }
        val validatedScreenId = if (lastScreenId.isNotEmpty()) lastScreenId else FRAGMENT_BOOKS_ID
        showScreenById(validatedScreenId, false)

        if (validatedScreenId == FRAGMENT_BOOKS_ID) {
            val wasOnContentScreen = sharedPrefs.getBoolean(R.string.SharedPrefsWasOnContentScreenKey)
            val lastSelectedBookId = sharedPrefs.getInt(R.string.SharedPrefsLastSelectedBookKey)
            if (wasOnContentScreen && lastSelectedBookId > -1) {
                val bookDisposable = BookRepository(this)
                        .cachedBook
                        ?.subscribeOn(Schedulers.io())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe({
                            if (it != null) {
                                openBookContent(it)
                            }
                        }, { })
                addDisposable(bookDisposable)
            }
        }
        else if (validatedScreenId == FRAGMENT_DOWNLOADS_ID) {
            refreshTopBarTitles()
        }
    }

    /**
     * Shows the screen, then starts its fragment and refreshes both storage labels.
     */
    private fun showDownloadsScreen() {
        showScreenById(FRAGMENT_DOWNLOADS_ID, true)
        downloadsFragment.initOrDefer()
        refreshTopBarTitles()
    }

    /**
     * Two independent subscriptions each set one label on the main thread. Errors are swallowed,
     * so the old text stays.
     */
    private fun refreshTopBarTitles() {
        loadStorageLimitText()
        loadTakenSpaceText()
    }

    private fun loadTakenSpaceText() {
        addDisposable(StorageInfo.INSTANCE.observeTakenSpaceText(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ binding!!.topBarDownloads.downloadsTakenSpaceLabel.text = it }, {}))
    }

    private fun loadStorageLimitText() {
        addDisposable(StorageInfo.INSTANCE.observeStorageLimitText(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ binding!!.topBarDownloads.downloadsLimitLabel.text = it }, {}))
    }

    /**
     * Settings is never stored as the last screen, so a relaunch restores the screen stored before
     * it. The top bar is swapped before the fragment transaction.
     */
    private fun showScreenById(screenId: String, isAnimated: Boolean) {
        if (screenId != FRAGMENT_SETTINGS_ID) {
            PreferenceStore(this).putString(R.string.SharedPrefsLastMainScreenKey, screenId)
        }
        showScreenView(screenId)
        showScreen(screenId, isAnimated)
    }

    /**
     * True whenever the launching intent carries this key; its value is ignored.
     */
    private fun hasDownloadNotificationExtra(): Boolean {
        return intent?.extras?.containsKey("ExoDownloadNotification") ?: false
    }

    /**
     * Logout needs confirmation in a dialog. The email shown is the username the auth client holds
     * when this method runs.
     */
    private fun createSettingsFragment(): SettingsFragment {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_SETTINGS_ID)
        val result = (fragment ?: SettingsFragment()) as SettingsFragment
        result.setLogoutAction {
            DialogHelper.showPlainDialogWithAction(this,
                    R.string.sure_wanna_sign_out_title,
                    R.string.sure_wanna_sign_out_message,
                    R.string.OK,
                    R.string.cancel) {
                signOut()
            }
        }

        result.setSignedInEmail(authClient.currentUsername)

        return result
    }

    /**
     * Picking a different book clears the play-all filter before opening it, while reopening the
     * same book keeps it. When the list finishes loading, live content pages are refreshed; when
     * it is empty, the downloads screen opens.
     */
    private fun createBooksFragment(): BooksFragment {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_BOOKS_ID)
        val result = (fragment ?: BooksFragment()) as BooksFragment
        result.setOnBookSelectedListener { book: Book ->
            if (selectedBookId != book.bookId) {
                PreferenceStore(this).remove(R.string.SharedPrefsLastFilterPlayAllKey)
            }

            selectedBookId = book.bookId
            openBookContent(book)
        }
        result.setOnLoadedListener {
            val adapter = binding!!.contentViewPager.adapter as ContentPagerAdapter
            adapter.notifyFragmentsRefresh()
        }
        result.setOnEmptyListener {
            showDownloadsScreen()
        }

        return result
    }

    private fun createDownloadsFragment(): DownloadedVideosFragment {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_DOWNLOADS_ID)
        val result = (fragment ?: DownloadedVideosFragment()) as DownloadedVideosFragment
        // Refreshes the storage labels whenever the downloads fragment reports a change.
        result.refreshListener = {
            refreshTopBarTitles()
        }

        return result
    }

    /**
     * Only an HTTP 401 signs out and returns true. Any other error, including non-HTTP ones,
     * returns false and is left to the caller.
     */
    fun handleHttpError(exception: Throwable): Boolean {
        if (exception is HttpException && exception.code() == 401) {
            signOut()
            return true
        }
        return false
    }

    /**
     * Invalidates the token, logs out of Facebook and clears every stored screen, book and filter
     * key so the next sign-in starts on books. Then it opens the intro and finishes this activity.
     */
    private fun signOut() {
        authClient.invalidateUserToken()
        LoginManager.getInstance().logOut()

        with(PreferenceStore(this)) {
            remove(R.string.SharedPrefsLastSelectedBookKey)
            remove(R.string.SharedPrefsLastMainScreenKey)
            remove(R.string.SharedPrefsLastContentScreenKey)
            remove(R.string.SharedPrefsWasOnContentScreenKey)
            remove(R.string.SharedPrefsLastFilterPlayAllKey)
            remove(R.string.SharedPrefsLastFilterDownloadsKey)
        }

        navigateToIntro()
        finish()
    }

    /**
     * Back from settings or downloads returns to books. On books with a book open, it leaves the
     * book. Otherwise the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentScreenId != FRAGMENT_BOOKS_ID) {
                showScreenById(FRAGMENT_BOOKS_ID, true)
                return true
            }
            else if (isContentVisible()) {
                showContentScreen()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        /**
         * Bundle key for currentScreenId.
         */
        private const val KEY_CURRENT_SCREEN: String = "CurrentScreen"

        /**
         * These strings serve both as fragment tags and as stored preference values, so changing
         * them stops older saved values from matching.
         */
        private const val FRAGMENT_SETTINGS_ID: String = "FragmentSettingsId"
        private const val FRAGMENT_BOOKS_ID: String = "FragmentBooksId"
        private const val FRAGMENT_DOWNLOADS_ID: String = "FragmentDownloadsId"
        /**
         * Pager positions; CONTENT_FRAGMENTS_COUNT must match the positions getItem handles.
         */
        private const val CONTENT_PAGE_LEARN: Int = 0
        private const val CONTENT_PAGE_PLAY_ALL: Int = 1
        private const val CONTENT_FRAGMENTS_COUNT: Int = 2
    }

}
