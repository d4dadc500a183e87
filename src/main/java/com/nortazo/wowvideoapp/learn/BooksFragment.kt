/*
 * Shows a grid of books fetched from a BookRepository, with loading, empty, retry and
 * swipe-to-refresh states. onContextReady configures the views and creates the repository, then
 * loadBooks subscribes on the io scheduler and handles results on the main thread, where showBooks
 * installs a new BookListAdapter or the no-content view. Load errors go first to the hosting
 * MainActivity's handleHttpError and otherwise to a retry dialog. A host learns outcomes through
 * three callbacks: a selected book, a finished load, and an error state reached through the
 * dialog. Every subscription is handed to addDisposable.
 */
package com.nortazo.wowvideoapp.learn

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.activities.MainActivity
import com.nortazo.wowvideoapp.adapters.BookListAdapter
import com.nortazo.wowvideoapp.adapters.GridSpacingItemDecoration
import com.nortazo.wowvideoapp.binding.BooksBinding
import com.nortazo.wowvideoapp.caching.Book
import com.nortazo.wowvideoapp.data.BookRepository
import com.nortazo.wowvideoapp.scaling.ViewUtils
import com.nortazo.wowvideoapp.ui.DialogHelper
import kotlin.math.roundToInt

class BooksFragment : BaseFragment() {

    /**
     * Set in onCreateView; getBinding asserts it is non-null, so view access before then throws.
     */
    private var binding: BooksBinding? = null
    /**
     * Stays null until onContextReady, so the safe calls in loadBooks and updateBookAndRefresh do
     * nothing before then.
     */
    private var repository: BookRepository? = null
    private var onBookSelected: ((Book) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onEmpty: (() -> Unit)? = null

    private fun getBinding(): BooksBinding {
        return binding!!
    }

    /**
     * Read on first use, which must happen while the fragment is attached, since resources needs a
     * context.
     */
    private val columnCountLazy: Lazy<Int> =
        lazy {
            resources.getInteger(R.integer.books_dialog_n_book_cols)
        }

    private val columnCount: Int get() = columnCountLazy.value

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BooksBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewUtils.scaleHierarchy(view as ViewGroup)
    }

    /**
     * Views are configured before the repository exists and before the first load starts.
     */
    override fun onContextReady(context: Context) {
        super.onContextReady(context)

        // Setup static views
        setupRecyclerView()
        setupRetryButton()
        setupSwipeRefresh()
        getBinding().noContentView.noContentLabel
            .setText(resources.getString(R.string.no_books_label_text))

        val appContext = context.applicationContext
        repository = BookRepository(appContext)
        onDeferredReady(context)
    }

    override fun onDeferredReady(context: Context) {
        loadBooks()
    }

    private fun loadBooks(forceReload: Boolean = false) {
        getBinding().retryView.root
            .visibility = View.INVISIBLE
        getBinding().noContentView.root
            .visibility = View.INVISIBLE
        // The centered spinner shows only when the load was not started by pull-to-refresh, whose
        // own indicator is already spinning.
        getBinding().loadingViewBooks
            .visibility = if (!getBinding().booksSwipeRefresh.isRefreshing) View.VISIBLE else View.INVISIBLE
        // forceReload is true only for swipe-to-refresh; the first load and retries pass false.
        repository?.loadSortedBooks(forceReload)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe(
                { result -> onBooksLoaded(result) }
            ) { error -> onBooksLoadError(error) }
            ?.let { addDisposable(it) }
    }

    /**
     * An empty list ends in the no-content view but still counts as loaded, so onLoaded fires.
     */
    private fun onBooksLoaded(result: List<Book>) {
        getBinding().loadingViewBooks
            .visibility = View.INVISIBLE
        showBooks(result)
        getBinding().booksSwipeRefresh
            .setRefreshing(false)

        onLoaded?.invoke()
    }

    private fun onBooksLoadError(error: Throwable) {
        // Nothing happens when the fragment has no activity; otherwise the host is assumed to be a
        // MainActivity, and false from handleHttpError means it left the error unhandled.
        if (activity != null) {
            // If it is not an Http error show a custom dialog message.
            if (!(activity as MainActivity).handleHttpError(error)) {
                // The three lambdas are the dialog's actions: show the error state, start a new
                // non-forced load, or show the error state and notify onEmpty.
                DialogHelper.showFetchErrorWithRetry(
                    requireActivity() as AppCompatActivity,
                    { showErrorState() },
                    { retryLoad() },
                    { showErrorStateAndNotify() },
                    R.string.go_to_downloads
                )
            }
            getBinding().booksSwipeRefresh
                .setRefreshing(false)
        }
    }

    private fun retryLoad() {
        loadBooks(false)
    }

    private fun showErrorState() {
        getBinding().booksSwipeRefresh
            .setVisibility(View.INVISIBLE)
        getBinding().loadingViewBooks
            .setVisibility(View.INVISIBLE)
        getBinding().retryView.root
            .setVisibility(View.VISIBLE)
    }

    /**
     * Same views as showErrorState, plus the onEmpty callback to the host.
     */
    private fun showErrorStateAndNotify() {
        getBinding().booksSwipeRefresh
            .setVisibility(View.INVISIBLE)
        getBinding().loadingViewBooks
            .setVisibility(View.INVISIBLE)
        getBinding().retryView.root
            .setVisibility(View.VISIBLE)

        onEmpty?.invoke()
    }

    fun setOnBookSelectedListener(listener: (Book) -> Unit) {
        this.onBookSelected = listener
    }

    fun setOnLoadedListener(listener: () -> Unit) {
        this.onLoaded = listener
    }

    fun setOnEmptyListener(listener: () -> Unit) {
        this.onEmpty = listener
    }

    private fun setupRecyclerView() {
        getBinding().booksPickerRecyclerView.apply {
            layoutManager = GridLayoutManager(
                this@BooksFragment.context,
                columnCount
            )
            // The margin dimension is scaled by ViewUtils' factor and truncated; for example 8 px
            // at factor 1.5 gives 12 px.
            val scaleFactor: Float = ViewUtils.getScaleFactor(this@BooksFragment.context)
            val marginValue: Int = (
                    this@BooksFragment.resources.getDimension(R.dimen.bookRecyclerViewMarginVertical) * scaleFactor
                    ).toInt()
            // Zero side offsets; the margin goes below every item and above items in the first
            // row.
            addItemDecoration(
                GridSpacingItemDecoration(0, marginValue, 0, marginValue)
            )
        }
    }

    private fun setupRetryButton() =
        getBinding().retryView.retryButton
            .setOnClickListener { onRetryClicked(it) }

    private fun onRetryClicked(v: View?) {
        retryLoad()
    }

    private fun setupSwipeRefresh() {
        getBinding().booksSwipeRefresh.apply {
            setOnRefreshListener { onSwipeRefresh() }
            // Pull distance comes from a dimension rounded to whole pixels.
            setDistanceToTriggerSync(
                this@BooksFragment.resources.getDimension(R.dimen.swipeRefreshDistaneToTrigger).roundToInt()
            )
        }
    }

    private fun onSwipeRefresh() {
        loadBooks(true)
    }

    /**
     * The repository answers with the book list and a flag saying whether the update replaced an
     * entry.
     */
    fun updateBookAndRefresh(book: Book) {
        repository?.updateBook(book)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe { result -> onBooksResult(result) }
            ?.let { addDisposable(it) }
    }

    private fun onBooksResult(result: Pair<List<Book>, Boolean>) {
        val books = result.first
        val replaced = result.second
        // When nothing was replaced the current adapter is kept.
        if (replaced) {
            showBooks(books)
        }
    }

    /**
     * Each non-empty list builds a fresh adapter with its own selection subscription; null or
     * empty shows the no-content view instead.
     */
    private fun showBooks(books: List<Book>?) {
        if (books != null && !books.isEmpty()) {
            getBinding().booksSwipeRefresh.visibility = View.VISIBLE
            getBinding().noContentView
                .root.visibility = View.INVISIBLE
            val adapter = BookListAdapter(
                books
            )
            getBinding().booksPickerRecyclerView.adapter = adapter
            adapter.selectionObservable
                .subscribe { book -> handleBookClick(book) }
                .let { addDisposable(it) }
        } else {
            getBinding().booksSwipeRefresh.visibility = View.INVISIBLE
            getBinding().noContentView
                .root.visibility = View.VISIBLE
        }
    }

    private fun handleBookClick(book: Book) {
        // The choice is stored in the repository before the host listener is notified.
        repository?.lastSelectedBookId = book.bookId
        onBookSelected?.invoke(book)
    }
}
