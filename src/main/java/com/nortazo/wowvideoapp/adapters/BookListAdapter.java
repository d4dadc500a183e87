/*
 * Shows a list of books in a RecyclerView, one cell per book with title, icon, colour and a
 * subscription status, and reports tapped books to subscribers. onAttachedToRecyclerView keeps the
 * RecyclerView so that a tap can scroll to the tapped cell before the book is emitted.
 * onCreateViewHolder inflates a new binding for each holder, and onBindViewHolder reads views
 * through that holder's own binding. The status comes from SubscriptionChecker: an active book
 * shows Valid, a book whose stored subscription date has expired shows Expired, and any other book
 * shows Demo.
 */
package com.nortazo.wowvideoapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.wowvideoapp.binding.BookCellBinding;
import com.nortazo.wowvideoapp.caching.Book;
import com.nortazo.wowvideoapp.caching.CachedBookRepository;
import com.nortazo.wowvideoapp.data.SubscriptionChecker;
import com.nortazo.wowvideoapp.views.other.BookView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {
    /**
     * Holds only the binding inflated most recently; getBinding throws if this is still null, so
     * it is only read right after inflation.
     */
    private BookCellBinding bookItemBinding;
    /**
     * Stays null until the adapter is attached; a tap before that still emits the book but does
     * not scroll.
     */
    private RecyclerView recyclerView;
    /**
     * The caller's list is kept by reference and cast to List<Book>, so getItemCount and binding
     * read whatever it holds at that moment.
     */
    private final List<Book> books;
    /**
     * Subscribers receive only the taps that happen after they subscribe.
     */
    private final PublishSubject<Book> selectionSubject;

    public BookListAdapter(List<? extends Book> books) {
        super();
        Intrinsics.checkNotNullParameter(books, "pBooksList");
        this.books = (List<Book>) books;
        this.selectionSubject = PublishSubject.create();
    }

    private final BookCellBinding getBinding() {
        BookCellBinding bookCellBinding = this.bookItemBinding;
        Intrinsics.checkNotNull(bookCellBinding);
        return bookCellBinding;
    }

    /**
     * Scrolls first and emits second, using the position and book captured when the cell was
     * bound, not a position looked up at tap time.
     */
    private static final void onBookClicked(BookListAdapter bookListAdapter, int position, Book book, View view) {
        Intrinsics.checkNotNullParameter(bookListAdapter, "this$0");
        Intrinsics.checkNotNullParameter(book, "$book");
        RecyclerView recyclerView2 = bookListAdapter.recyclerView;
        if (recyclerView2 != null) {
            recyclerView2.smoothScrollToPosition(position);
        }
        bookListAdapter.selectionSubject.onNext(book);
    }

    /**
     * Valid is checked first, so an active book never shows Expired. Example: an inactive book
     * with a null subscription date short-circuits to Demo without checking expiry; with a date
     * that has expired it shows Expired.
     */
    private final BookView.ViewStatus getBookState(Book book, Context context) {
        SubscriptionChecker subscriptionChecker = SubscriptionChecker.INSTANCE;
        return subscriptionChecker.isBookActive(book, context) ? BookView.ViewStatus.Valid : (book.getSubscriptionDate() == null || !subscriptionChecker.isSubscriptionExpired(book.getSubscriptionDate(), book.getBookId(), context)) ? BookView.ViewStatus.Demo : BookView.ViewStatus.Expired;
    }

    @Override
    public void onBindViewHolder(BookViewHolder bookViewHolder, int position) {
        Intrinsics.checkNotNullParameter(bookViewHolder, "holder");
        Book book = this.books.get(position);
        BookView bookView = bookViewHolder.getItemBinding().bookView;
        Intrinsics.checkNotNullExpressionValue(bookView, "holder.itemBinding.internalBookView");
        bookView.setBookTitle(book.getBookTitle());
        bookView.setBookIconUri(book.getIconUri());
        String colour = book.getColour();
        Intrinsics.checkNotNullExpressionValue(colour, "book.colour");
        bookView.setBookColor(colour);
        Context context = bookView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "bookView.context");
        // A new CachedBookRepository is built for every bind to read the stored date, which is
        // shown together with the computed status.
        bookView.updateStatus(new CachedBookRepository(context).getSubscriptionDate(book), getBookState(book, bookView.getContext()));
        // Each bind replaces the listener, so a recycled cell always reports the book it currently
        // shows.
        bookView.setOnClickListener(view -> onBookClicked(this, position, book, view));
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // Overwrites the shared field on every call; the holder keeps its own reference to this
        // binding.
        this.bookItemBinding = BookCellBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        return new BookViewHolder(getBinding());
    }

    /**
     * Returned as an Observable so that callers can subscribe but cannot push books themselves.
     */
    public final Observable<Book> getSelectionObservable() {
        return this.selectionSubject;
    }

    @Override
    public int getItemCount() {
        return this.books.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView2) {
        Intrinsics.checkNotNullParameter(recyclerView2, "recyclerView");
        super.onAttachedToRecyclerView(recyclerView2);
        this.recyclerView = recyclerView2;
    }

    public static final class BookViewHolder extends RecyclerView.ViewHolder {
        private final BookCellBinding itemBinding;

        public BookViewHolder(BookCellBinding bookCellBinding) {
            super(bookCellBinding.getRoot());
            Intrinsics.checkNotNullParameter(bookCellBinding, "itemBinding");
            this.itemBinding = bookCellBinding;
        }

        public final BookCellBinding getItemBinding() {
            return this.itemBinding;
        }
    }
}
